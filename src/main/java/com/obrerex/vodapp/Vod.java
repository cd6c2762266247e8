/*
 * Plain mutable data holders for one video entry and the app settings around it. Vod carries a
 * title's text fields, raw play strings and two lists of episodes, while its nested static classes
 * model app configuration, ad slots, banners, categories, play lines and single episodes. None has
 * behaviour beyond field initialisers and the two Category constructors, so every rule lives in
 * the code that fills and reads these fields. Strings start as empty strings and lists as empty
 * ArrayLists, so readers can skip null checks unless something assigns null. Category's id and
 * name are the exception: they hold whatever its constructor receives.
 */
package com.obrerex.vodapp;

import java.util.ArrayList;
import java.util.HashMap;

/** 影视模型 */
public class Vod {
    // 基础字段
    public String id = "";
    public String cid = ""; // 分类ID
    public String name = ""; // 影片名称
    public String pic = ""; // 封面图地址
    public String remarks = ""; // 备注（如：更新至10集、全8集）
    public String type = ""; // 分类
    public String year = ""; // 上映年份
    public String area = ""; // 地区
    public String actor = ""; // 演员
    public String director = ""; // 导演
    public String content = ""; // 简介

    // 播放相关字段
    public String playFrom = ""; // 播放来源
    public String playUrl = ""; // 播放地址
    /**
     * danmuId also appears on PlayGroup and Episode; the three are separate strings, each
     * defaulting to empty, and nothing here copies one into another.
     */
    public String danmuId = ""; // 影片弹幕ID
    /**
     * Vod keeps both the per-line groups and a flat episodes list, and nothing in these classes
     * keeps the two in step, so changing the selected line means refilling episodes as well.
     */
    public ArrayList<PlayGroup> playGroups = new ArrayList<>(); // 解析后的多线路列表
    public ArrayList<Episode> episodes = new ArrayList<>(); // 选中线路的集数列表

    /** 应用配置模型 */
    public static class AppConfig {
        // ========== 基础配置 ==========
        public ArrayList<Category> cats = new ArrayList<>(); // 分类列表
        public ArrayList<Category> homeTabs = new ArrayList<>(); // 首页一级tab
        public ArrayList<String> years = new ArrayList<>(); // 年份列表
        public ArrayList<String> languages = new ArrayList<>(); // 语言列表
        public ArrayList<String> areas = new ArrayList<>(); // 地区列表
        public ArrayList<Banner> banners = new ArrayList<>(); // 首页轮播列表
        public ArrayList<String> notices = new ArrayList<>(); // 公告滚动文字列表

        // ========== 广告配置 ==========
        public ArrayList<Ad> infoTabAds = new ArrayList<>(); // 首页影视信息流广告
        public ArrayList<Ad> infoLikeAds = new ArrayList<>(); // 猜你喜欢信息流广告
        public ArrayList<Ad> soTopAds = new ArrayList<>(); // 搜索页顶部广告
        public ArrayList<Ad> playTabAds = new ArrayList<>(); // 播放页发现栏广告
        public ArrayList<Ad> playPlayAds = new ArrayList<>(); // 播放页播放广告
        public ArrayList<Ad> playPauseAds = new ArrayList<>(); // 播放页暂停广告
        public ArrayList<Ad> splashAds = new ArrayList<>(); // 开屏广告

        // ========== 广告行为配置 ==========
        public int playAdTime = 10; // 播放广告倒计时（秒）
        public int splashTime = 3; // 开屏广告倒计时（秒）
        /**
         * Switches are ints rather than booleans; their defaults are 1 or 0, and any other value
         * is left to the reading code to interpret.
         */
        public int adHideEmpty = 1; // 空广告位自动隐藏
        public int playAdOpen = 1; // 播放广告总开关
        public int playAdVipSkip = 1; // VIP免播放广告开关
        public int playAdNormalSkip = 0; // 普通用户免播放广告开关

        // ========== 任务中心配置 ==========
        public int watchRewardOpen = 1; // 观影奖励总开关
        public int watchRewardSeconds = 300; // 观影奖励所需秒数
        public int watchRewardCoin = 1; // 观影得币数
        public int checkinOpen = 1; // 每日签到总开关
        public int checkinCoin = 2; // 每日签到得币数
        public int watchOneCoin = 1; // 观影单次得币数
        /**
         * This task counts minutes while watchRewardSeconds counts seconds, so the default 30
         * equals 1800 seconds, six times the 300-second reward threshold.
         */
        public int watchDailyMinutes = 30; // 每日观影任务分钟数
        public int watchDailyCoin = 3; // 每日观影得币数
        public int playDailyCount = 3; // 每日播放X集得币集数
        public int playDailyCoin = 3; // 每日播放得币数
        public int newbieFirstPlayCoin = 2; // 新手首次播放奖励
        public int newbieFavCoin = 2; // 新手收藏奖励
        public int newbieShareCoin = 5; // 新手分享奖励
        public String activityText = "今日看剧赚影币，签到和任务奖励正常开放"; // 活动文案
        public int activityDoubleWatch = 0; // 今日观影双倍开关
        public int activityDoubleCheckin = 0; // 今日签到双倍开关
        public int activityDoubleInvite = 0; // 今日邀请双倍开关

        // ========== 播放内核配置 ==========
        public String playerWeb = ""; // 自定义网页解析地址
        public String playerApi = ""; // 自定义API解析地址
        public int sniffEnable = 1; // 嗅探总开关
        public int sniffNonOfficial = 1; // 非官方源嗅探开关
        public int sniffTimeoutMs = 15000; // 嗅探超时（毫秒）
        public int sniffMaxPageVisits = 10; // 最大页面加载次数
        public ArrayList<String> sniffForceHosts = new ArrayList<>(); // 强制嗅探域名
        public ArrayList<String> sniffOfficialHosts = new ArrayList<>(); // 官方域名白名单
        public ArrayList<String> sniffNoRefererHosts = new ArrayList<>(); // 不携带Referer的域名
        public ArrayList<String> sniffPageKeywords = new ArrayList<>(); // 页面关键词
        public ArrayList<String> sniffAdKeywords = new ArrayList<>(); // 广告关键词
        public ArrayList<String> sniffNestedParams = new ArrayList<>(); // 嵌套地址参数名

        // ========== 内容管理配置 ==========
        public ArrayList<String> contentBlockWords = new ArrayList<>(); // 内容屏蔽关键词
        public ArrayList<String> contentCategoryIds = new ArrayList<>(); // 内容分类ID列表

        // ========== 邀请配置 ==========
        public int inviteOpen = 0; // 邀请好友总开关
        public int inviteRewardScore = 20; // 每邀请1人得积分
        public String inviteBaseUrl = ""; // 邀请链接站点地址
        public String inviteShareTitle = "星河播放器App"; // 分享标题
        public String inviteShareText = ""; // 分享说明文字

        // ========== 版本更新配置 ==========
        public String updateVer = ""; // 最新版本号
        public String updateUrl = ""; // 下载地址
        public String updateMd5 = ""; // 文件MD5校验
        public String updateMsg = ""; // 更新说明
        public int updateType = 0; // 更新类型
        public int updateForce = 0; // 强制更新开关
        public int updateHide = 0; // 隐藏更新开关
    }

    /** 广告条目 */
    public static class Ad {
        /**
         * Ad and Banner share img, type and data; only Banner adds title, so code handling both
         * must treat title separately.
         */
        public String img = "";
        public String type = "";
        public String data = "";
    }

    /** 首页轮播Banner条目 */
    public static class Banner {
        public String img = "";
        public String type = "";
        public String data = "";
        public String title = "";
    }

    /** 分类信息 */
    public static class Category {
        public String id; // 分类ID
        public String name; // 分类名称
        /**
         * The two-argument constructor leaves order at this default of 7, so only the
         * three-argument form sets another value.
         */
        public int order = 7; // 排序字段，默认7

        // 排序默认为7
        public Category(String id, String name) {
            // id and name are stored as passed, with no null or empty check, so a null argument
            // stays null here.
            this.id = id;
            this.name = name;
        }
        // 指定排序
        public Category(String id, String name, int order) {
            this.id = id;
            this.name = name;
            this.order = order;
        }
    }

    /** 播放线路分组：一条线路下的多集 */
    public static class PlayGroup {
        public String title = ""; // 线路显示名
        public String name = ""; // 线路名
        // 线路级弹幕ID与SID
        public String danmuId = "";
        public String danmuSid = "";
        /**
         * ArrayList holds references, so the same Episode object can sit in this list and in
         * Vod.episodes at once, and a change through one list shows in the other.
         */
        public ArrayList<Episode> episodes = new ArrayList<>(); // 该线路下的所有集
    }

    /** 单集信息 */
    public static class Episode {
        public String title = ""; // 集名（如"第1集"）
        public String url = ""; // 播放地址
        public String ua = ""; // User-Agent
        public String danmuId = ""; // 单集弹幕ID
        /**
         * headers starts empty and mutable, and ua sits apart from this map, so a request built
         * from an Episode combines the two fields.
         */
        public HashMap<String, String> headers = new HashMap<>(); // 播放需要的请求头
    }
}
