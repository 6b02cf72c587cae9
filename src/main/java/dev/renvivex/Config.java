/*
 * Holds the mod's tunable settings as public fields on one mutable object, with the current copy
 * kept in INSTANCE. load() reads the saved file through PtFiles and fills in null collections. It
 * then runs numbered migration steps keyed on configVersion, clamps ranges, and pushes a few
 * values into static fields of Money, TimedItems and PriceBook. After that it swaps INSTANCE and
 * writes the result back with save(). findAlert and findRule search the loaded lists by key, and
 * copy() gives an independent object through a JSON round trip.
 */
package dev.renvivex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Config {
    /**
     * Replaced as a whole by load(), so code that keeps its own reference to an earlier instance
     * does not see reloaded values; read INSTANCE again instead.
     */
    public static Config INSTANCE = new Config();

    /**
     * Compared against by each migration step in load(). A new Config starts at 0, so on a first
     * load every step runs once and the value ends at 24.
     */
    public int configVersion;

    public boolean overlayEnabled = true;

    public boolean highlightsEnabled = true;

    public boolean hudEnabled = true;
    public boolean dealAlertsInChat = true;

    public boolean dealSounds = true;

    public int maxAuctionSlots = 18;

    public int maxQuoteAgeSec = 180;

    public int instantMaxAgeSec = 600;
    public int minLiquidAsks = 3;

    public double outlierFraction = 0.6;
    /**
     * Copied into PriceBook.MAX_CROSS_LOT_RATIO by applyStatics, which uses 20 when this is 1 or
     * less. The version 3 step also resets such values to 20 in the object itself.
     */
    public double maxCrossLotRatio = 20.0;
    public int flowRecentMin = 30;
    /**
     * applyStatics turns this into Money flags: TRUNCATE sets Money.truncate and SIG3 sets
     * Money.sig3, both compared ignoring case, and any other string leaves both false. The version
     * 9 step rewrites ROUND to SIG3.
     */
    public String priceDisplay = "SIG3";
    public String undercutStyle = "AUTO";
    /**
     * Stored as fractions, not percents: the version 3 step divides values above 1 by 100 here and
     * in minMarginPct, flipMinPct and ahPremiumOverOrders, so 5 becomes 0.05 while 0.8 is kept.
     */
    public double stepMaxPct = 0.02;
    /**
     * Checked again after every step has run, so a value above 1 is logged as config.fix and
     * divided by 100 even in files already past version 3.
     */
    public double minMarginPct = 0.05;

    public double minOfP25 = 0.85;
    public double ahPremiumOverOrders = 0.04;
    public double flipMinPct = 0.03;
    public double flipMinProfit = 1000.0;
    public double snipeFraction = 0.5;
    public double makeMinMargin = 0.10;
    public double boardMinProfit = 25_000.0;
    public boolean exportOpen = true;
    public String focusKey = "";
    public String focusName = "";
    public String focusSearch = "";
    public double focusMinProfit = 1_000.0;
    public double focusMinMargin = 0.08;
    public double focusMaxPrice = 5_700_000.0;
    public int focusMaxStock = 9;
    public int focusRepriceMin = 1;

    public boolean focusHold = false;
    /**
     * A TreeMap keeps the string keys in text order, so "10" sorts before "2". load() replaces a
     * null map before the version 17 step, which calls isEmpty on it.
     */
    public Map<String, Double> focusHoldLots = new TreeMap<>();

    public boolean focusHoldBuy = true;

    public boolean focusHoldSell = true;
    public int focusHoldPerSize = 2;
    public double focusHoldStockMargin = 0.15;
    /**
     * The version 17 step moves a positive value into an empty focusHoldLots under key "1", then
     * sets this field to 0 whether or not it moved. For example, 1,200,000 with no lots becomes
     * {"1": 1200000.0}.
     */
    public double focusHoldPrice = 0.0;

    /**
     * The version 14 step sets this to 0 for any file below version 14. A new default object
     * starts at version 0, so the 0.009 written here survives only on an object that never passes
     * through load().
     */
    public double focusHoldGap = 0.009;
    public double focusHoldMaxSpend = 30_000_000.0;

    public int focusHoldMaxStock = 65;

    public int focusHoldMaxPerHour = 256;

    public double focusHoldMaxEach = 0.0;

    public double autoFlipBudget = 0.0;
    public double flipBudget = 5_000_000;

    public int flipMaxOrderAmount = 100_000;

    public double flipBump = 1.00;
    public double flipOutbid = 0.01;
    public double flipMinMargin = 0.15;
    public int flipCollectSec = 45;
    public int flipCheckMin = 3;
    public double tipStrongPct = 0.20;

    public int tipMaxAgeMin = 10;

    public boolean tipShowRelist = true;

    public boolean tipColorInventory = false;

    public boolean tipDetails = true;

    public boolean confirmWarnOff = false;

    public int confirmWarnEveryHours = 6;

    public long confirmWarnLastAt = 0;

    /**
     * load() clamps this, unprovenMaxBet and carefulAfterLoss to at least 0, so a saved -5000
     * comes back as 0.
     */
    public double dailyLossLimit = 10_000_000;

    /**
     * Epoch milliseconds, compared with System.currentTimeMillis() in load(). A pause ending more
     * than 13 hours after load time is cleared to 0, while one ending 2 hours later is kept.
     */
    public long safetyPausedUntil = 0;

    public long safetyResumedAt = 0;
    public boolean setupDone = false;

    public String lastReportDay = "";

    public double carefulAfterLoss = 100_000;

    public boolean showAllSettings = false;

    /**
     * Clamped to the range 0 to 1 on every load. The version 19 step first maps older values: 0.45
     * and up become 0.25, 0.30 up to 0.45 become 0.10, 0.20 up to 0.30 become 0.05, and lower
     * values are kept.
     */
    public double learnBlockBelow = 0.10;

    public double unprovenMaxBet = 50_000;

    public double flipRivalShare = 0.02;

    public double flipOutlierPct = 0.5;

    public int flipMaxRounds = 0;

    public boolean flipBestSizes = true;

    public int flipListingsPerSize = 3;

    public double flipSizeMinGain = 0.10;

    public int flipSizeColdMin = 10;

    public int flipRecheckSec = 30;

    public int flipStaleSec = 90;

    public double flipIdleDrop = 0.04;
    public double flipFloorMargin = 0.05;

    public int flipRepriceMax = 6;

    public double flipDropRefValue = 250_000;

    public double flipMinDrop = 0.005;

    public int flipStaleMaxMin = 20;
    public double flipMaxSlide = 0.20;

    public int flipKeepFree = 3;

    public int flipLeftoverWaitSec = 60;

    public int flipSlideResetMin = 30;

    public int flipSalesRefMin = 120;

    public double flipDumpFrac = 0.60;

    public double flipAnchorUnder = 0.03;

    public int flipDefaultSellSec = 20;

    public int flipReadPages = 5;

    public int flipRecheckMinSec = 15;

    public int flipBumpWindowMin = 5;

    public double flipRaiseGap = 0.10;

    public double flipRaiseMinGain = 2_000;

    public int flipUndercutGraceSec = 30;

    public int flipSizeMinAsks = 2;
    public double craftBudget = 50_000_000;
    public double craftMinMargin = 0.15;
    public int craftBatchCrafts = 2000;
    public int craftMaxOrderAmount = 100_000;

    public int craftMaxRecipes = 3;
    public double craftOrderBump = 0.01;

    public int craftCollectEveryMin = 3;
    public int craftRepriceMin = 20;

    public int craftPriceCheckMin = 10;

    public int craftAt = 16;

    public int craftSellAt = 64;
    public String craftOpenCommand = "";
    public List<String> craftAuto = new ArrayList<>();
    public List<CraftTrader.RecipeDef> craftCustom = new ArrayList<>();

    public double shulkerMinMargin = 0.08;

    /**
     * Forced to false on every load, so a loaded config never starts armed, whatever the file
     * holds.
     */
    public transient boolean autoSellArmed = false;

    /**
     * Read through unattended(), which compares with UNATTENDED ignoring case. Any other string,
     * null included, makes unattended() return false.
     */
    public String sellMode = "UNATTENDED";

    public boolean profitMode = true;

    public boolean profitModeSellsUntracked = false;

    /**
     * Raised to at least 32 on every load, along with passiveCommandGapMs, passiveMenuCloseWaitMs,
     * passiveBuyDelayMs and passivePageSettleMs, so a saved 10 comes back as 32.
     */
    public int minIntervalMs = 32;

    /**
     * The version 7 step sets this to 0, and a new default object passes through that step too.
     */
    public int jitterMs = 0;

    /**
     * The version 6 step replaces any value of 40 or less with 10,000; larger values are kept.
     */
    public int maxListingsPerHour = 10_000;

    public int reserveSlots = 1;

    public int confirmTimeoutMs = 6000;
    public int sellRetries = 2;

    public int maxConsecutiveFailures = 3;

    public String refreshCommand = "ah %s";
    public int preListFreshSec = 45;

    public int refreshCooldownSec = 60;

    public boolean ensureLowestPriceFilter = true;

    public int filterSlot = 47;

    public String sellCommand = "ah sell %s";

    public String commandPriceFormat = "PLAIN";

    public int maxActivePerItem = 2;

    public boolean pauseWhenScreenOpen = true;

    public boolean passiveDryRun = false;
    public double passiveMaxPrice = 30_000_000;

    public double passiveMaxSpendPerHour = 9_300_000_000.0;
    public double passiveSessionBudget = 150_000_000.0;
    public double passiveMinProfit = 150_000;

    public double passiveMinMargin = 0.05;
    public int passiveMinSupport = 3;

    public int passiveQuoteMaxAgeSec = 900;
    public int passiveFloorFreshSec = 300;
    public double ahTaxPct = 0.0;

    public int passiveScanIntervalMs = 1500;
    public int passiveJitterMs = 700;

    public int passiveBuyDelayMs = 32;

    /**
     * The version 5 step rewrites PAGE, in any case, to ANVIL.
     */
    public String passiveRefreshMethod = "ANVIL";

    public int passiveRefreshSlot = -1;

    public int passiveAnvilIntervalMs = 100;

    public int passiveAnvilJitterMs = 60;

    public int passiveAnvilMaxWaitMs = 150;

    public int passiveDeepScanEverySec = 7;

    public int passiveScanPages = 1;

    public int passivePageSettleMs = 40;

    public int passivePageRetryMs = 700;

    public int passiveListDelayMs = 49;

    public int passiveSweepEverySec = 30;

    public int passiveListRetrySec = 10;

    public boolean passiveClearFast = false;

    /**
     * The version 10 step changes only an exact 25.0 to 8.0, so values the user chose stay as they
     * are.
     */
    public double passiveMaxAskOverSell = 8.0;

    public double scamMaxOverSell = 50.0;

    public double unverifiedMaxRiskPerBuy = 2_000_000;

    public double unverifiedMaxRiskTotal = 8_000_000;

    public double trollMaxOverSell = 3.0;
    public double passiveUnknownValueMaxPrice = 100_000;
    public double passiveUnknownValueDeepMax = 1_000_000;

    public int passiveDeepBookAsks = 6;

    public double passiveMaxSellHours = 4.0;

    public double passiveMaxRiskNoSales = 500_000;

    public double slotValuePerHour = 300_000;
    public int repriceTimesBeforeSell = 2;
    public double passiveMaxRiskPerBuy = 6_500_000;

    public double passiveMaxRiskTotal = 22_750_000;

    public double passiveMaxUpside = 3.0;

    public double passiveMaxSessionLoss = 9_750_000;
    public boolean learnEnabled = true;
    public double learnHalfLifeDays = 3.0;

    public double learnShrink = 10.0;

    public double learnMinFactor = -0.5;

    public double learnMaxFactor = 1.0;

    public int learnStuckMin = 30;

    public double enchantHalfLifeHours = 12.0;

    public int enchantMinSamples = 8;
    public double enchantMaxSpread = 0.70;

    /**
     * Four entries. The version 15 step swaps in these defaults only when the saved array has four
     * entries starting 0.50 and 0.70, which leaves custom tables alone.
     */
    public double[] wearFactors = {0.80, 0.90, 0.95, 1.00};

    public double[] wearFactorsMending = {0.97, 0.97, 1.00, 1.00};

    public int scalpCalibrateMin = 2;
    public double scalpBudget = 40_000_000;
    public int scalpMaxItems = 5;

    public boolean scalpBump = true;

    public boolean scalpOrders = true;
    public double scalpMinProfit = 20_000;
    public double scalpMinMargin = 0.06;
    public int scalpMaxStock = 4;
    public int scalpRotateSec = 25;

    public int scalpRepickMin = 45;

    public boolean timedLearnCurve = true;

    public double timedMinHoursToBuyLearned = 4.0;
    public double timedFullValueHours = 12.0;

    public double timedMinHoursToBuy = 8.0;

    public double timedHoldHours = 1.0;

    public double timedDumpHours = 3.0;

    public int timedRepriceMin = 20;

    public String timedLorePattern = "";
    public boolean passiveOfferLeftovers = true;

    public boolean passiveClearAll = true;

    public boolean passiveHotbarFirst = true;

    public int orderCollectMinFree = 4;

    public int passiveLeftoverGraceMin = 20;

    public double passiveMaxLossPerSale = 250_000;
    public double richMaxItemValue = 500_000;

    public double richMinPrice = 810_000;

    public double richMaxPrice = 740_000_000;
    public double richMinMultiple = 1.0;

    public int richListSec = 8;

    public int richRetries = 3;

    public boolean richRebuy = true;

    public double richRebuyMaxOverValue = 1.25;

    public boolean richRotate = false;

    public int richFlashSec = 16;

    public int richRotateEveryMin = 2;

    public int richGraceMin = 3;

    public int passiveClearAllAfterSec = 15;

    public boolean passiveScanPage2 = true;

    /**
     * The version 18 step raises anything below 40 to 40.
     */
    public int passiveResearchIntervalSec = 40;

    public int passiveMaxHeldStacks = 6;

    public int passiveMinFreeInvSlots = 2;

    public int passiveSyncEveryMin = 10;

    public int passiveBreakEvenAfterMin = 2;

    /**
     * Kept at 1 or more on every load. The version 4 step separately changes an exact 15 to 10.
     */
    public int passiveCutLossAfterMin = 45;
    public double passiveMaxLossPct = 0.10;

    public boolean passiveUseSell = true;

    public String sellGuiCommand = "sell";
    /**
     * Case-insensitive regular expression anchored at both ends, so " Sell " matches but "Sell
     * items" does not.
     */
    public String sellGuiTitle = "(?i)^\\s*sell\\s*$";

    public boolean repriceEnabled = true;

    public int repriceCheckEveryMin = 5;

    public double repriceSlack = 2.0;

    public int repriceMinAgeMin = 12;

    public int repriceMaxAgeMin = 60;

    public int repriceNoDataMin = 30;

    public double repriceUndercutPct = 0.005;

    public double repriceMaxUndercutPct = 0.040;

    public int repriceMaxTimes = 10;

    public int repriceMaxPerRound = 3;

    public boolean repriceManualListings = true;

    public int passiveDumpAfterMin = 45;

    public int passiveListWithoutRefreshSec = 120;

    /**
     * The version 16 step changes an exact 1.50 to 1.25.
     */
    public double passiveMaxOverTarget = 1.25;

    public int sellEvidenceHours = 48;

    public int sellFastSec = 60;
    public double sellFastBump = 0.15;

    public int sellVeryFastSec = 5;
    public double sellVeryFastBump = 0.30;

    public double repriceMaxStep = 0.08;

    public boolean passiveSellFlips = true;

    /**
     * The version 21 step caps this at 10.
     */
    public int passiveSellQuoteMaxAgeMin = 10;

    public boolean autoSellHotbar = false;

    public boolean autoSellAsked = false;
    public double sellFloorOfLast = 0.50;
    public int autoSellWatchMin = 60;

    public double autoSellLookupMinValue = 50_000;

    public int autoSellMaxLookups = 20;

    public double sellQuoteHaircut = 0.10;

    public boolean autoReconnect = true;

    public int reconnectDelaySec = 2;

    public int reconnectResumeDelaySec = 3;

    public int reconnectMaxPer30Min = 5;
    public String lastServerIp = "donutsmp.net";
    public String lastServerName = "Donut";

    /**
     * The version 18 step raises values from 1 to 4 up to 5, and leaves 0 or negative values
     * untouched.
     */
    public int passiveOrdersEveryMin = 7;

    public String ordersMode = "SEARCH";

    public int ordersItemsPerCheck = 5;

    public int ordersStaleMin = 30;

    public int ordersScanPages = 2;

    public String ordersCommand = "orders";

    public String ordersFilter = "most per item";

    public int passiveMinStartFreeSlots = 4;

    public double passiveVerifyRatio = 2.541;

    public boolean autoClickChatConfirm = true;

    public boolean dialogConfirmBlind = true;

    public boolean logAllChat = true;

    /**
     * Passes through several steps. A pre-version-7 file holding 500 goes to min(500, 20) = 20 at
     * step 7, then max(20, 32) = 32 at step 12, and the final clamp keeps 32. The step 13 reset of
     * 500 only matters for files already at version 12.
     */
    public int passiveCommandGapMs = 36;

    public int commandWindowMax = 6;
    public int commandWindowSec = 10;

    /**
     * Clamped to 0 through 2000 on every load, so 5000 becomes 2000 and -1 becomes 0.
     */
    public int serverCommandGapMs = 329;

    public int passiveMenuCloseWaitMs = 32;

    public int passiveOpenTimeoutMs = 4000;

    public int passiveMaxTimeouts = 8;

    public String passiveWatchFilter = "recently listed";
    public String passiveResearchFilter = "lowest price";

    public String ahCommand = "ah";

    public int yourItemsSlot = 51;

    public int prevPageSlot = 45;

    public int nextPageSlot = 53;

    public boolean alertsEnabled = true;

    public boolean alertListings = true;

    public boolean alertSales = true;

    public boolean alertSound = true;
    public boolean alertDuringPassive = true;

    public boolean alertAnyItem = false;
    public double alertAnyThreshold = 0.35;
    public int alertCooldownSec = 10;

    public String alertMoneyStyle = "FULL";

    public List<AlertItem> alertItems = new ArrayList<>();

    public static final class AlertItem {
        public String key;
        public String label;
        public boolean enabled = true;
        public double threshold = 0.60;
        public boolean sales = true;
    }

    /**
     * Returns the first entry whose key equals the argument, so later entries with a duplicate key
     * are never returned. A null list, a null argument or no match gives null.
     */
    public AlertItem findAlert(String key) {
        if (alertItems == null) return null;
        for (AlertItem a : alertItems) if (a.key != null && a.key.equals(key)) return a;
        return null;
    }

    public List<SellRule> sellList = new ArrayList<>();
    public List<String> autoSellKeep = new ArrayList<>();

    public static final class SellRule {
        public String key;
        public String label;
        public double minUnitPrice;
        public int keepQty;
        public boolean enabled = true;
    }

    /**
     * Depends on sellList being non-null, which load() ensures before publishing the instance. As
     * in findAlert, the first rule with an equal key wins.
     */
    public SellRule findRule(String key) {
        for (SellRule r : sellList) if (r.key != null && r.key.equals(key)) return r;
        return null;
    }

    public boolean unattended() {
        return "UNATTENDED".equalsIgnoreCase(sellMode);
    }

    /**
     * The order matters: migrations run before the unconditional clamps, and applyStatics runs
     * before INSTANCE is published. save() runs last, so the raised configVersion and repaired
     * values are written back and the steps do not rerun on the next load.
     */
    public static void load() {
        Config c = PtFiles.read(PtFiles.config(), Config.class, new Config());
        if (c.sellList == null) c.sellList = new ArrayList<>();
        if (c.autoSellKeep == null) c.autoSellKeep = new ArrayList<>();
        if (c.alertItems == null) c.alertItems = new ArrayList<>();
        c.autoSellArmed = false;
        // Each step runs only for files older than its number and then sets configVersion to that
        // number. A file at version 9 skips the first eight steps and runs steps 10 through 24 in
        // order.
        if (c.configVersion < 2) {
            c.commandPriceFormat = "PLAIN";
            c.configVersion = 2;
        }
        if (c.configVersion < 3) {
            if (c.minMarginPct > 1.0) c.minMarginPct /= 100.0;
            if (c.stepMaxPct > 1.0) c.stepMaxPct /= 100.0;
            if (c.flipMinPct > 1.0) c.flipMinPct /= 100.0;
            if (c.ahPremiumOverOrders > 1.0) c.ahPremiumOverOrders /= 100.0;
            if (c.maxCrossLotRatio <= 1.0) c.maxCrossLotRatio = 20.0;
            c.configVersion = 3;
        }
        if (c.configVersion < 4) {
            // Only the exact old defaults are replaced, so other values the user set are kept.
            if (c.passiveBreakEvenAfterMin == 5) c.passiveBreakEvenAfterMin = 2;
            if (c.passiveCutLossAfterMin == 15) c.passiveCutLossAfterMin = 10;
            c.configVersion = 4;
        }
        if (c.configVersion < 5) {
            if ("PAGE".equalsIgnoreCase(c.passiveRefreshMethod)) c.passiveRefreshMethod = "ANVIL";
            c.configVersion = 5;
        }
        if (c.configVersion < 6) {
            if (c.maxListingsPerHour <= 40) c.maxListingsPerHour = 10_000;
            c.configVersion = 6;
        }
        if (c.configVersion < 7) {
            // Lowers these timings here; step 12 and the final clamps raise them again to 32.
            c.passiveCommandGapMs = Math.min(c.passiveCommandGapMs, 20);
            c.minIntervalMs = Math.min(c.minIntervalMs, 20);
            c.jitterMs = 0;
            c.passiveMenuCloseWaitMs = Math.min(c.passiveMenuCloseWaitMs <= 0 ? 20 : c.passiveMenuCloseWaitMs, 20);
            c.configVersion = 7;
        }
        if (c.configVersion < 8) {
            c.passiveClearFast = false;
            c.configVersion = 8;
        }
        if (c.configVersion < 9) {
            if ("ROUND".equalsIgnoreCase(c.priceDisplay)) c.priceDisplay = "SIG3";
            c.repriceManualListings = true;
            c.configVersion = 9;
        }
        if (c.configVersion < 10) {
            if (c.passiveMaxAskOverSell == 25.0) c.passiveMaxAskOverSell = 8.0;
            c.configVersion = 10;
        }
        // This step only advances the version.
        if (c.configVersion < 11) {
            c.configVersion = 11;
        }
        if (c.configVersion < 12) {
            c.passiveCommandGapMs = Math.max(c.passiveCommandGapMs, 32);
            c.minIntervalMs = Math.max(c.minIntervalMs, 32);
            c.configVersion = 12;
        }
        if (c.configVersion < 13) {

            if (c.passiveCommandGapMs == 500) c.passiveCommandGapMs = 32;
            if (c.minIntervalMs == 500) c.minIntervalMs = 32;
            c.configVersion = 13;
        }
        if (c.configVersion < 14) {

            c.focusHoldGap = 0.0;
            c.configVersion = 14;
        }
        if (c.configVersion < 15) {

            if (c.wearFactors != null && c.wearFactors.length == 4 && c.wearFactors[0] == 0.50 && c.wearFactors[1] == 0.70) {
                c.wearFactors = new double[]{0.80, 0.90, 0.95, 1.00};
            }
            c.configVersion = 15;
        }
        if (c.configVersion < 16) {

            if (c.passiveMaxOverTarget == 1.50) c.passiveMaxOverTarget = 1.25;
            c.configVersion = 16;
        }
        // Has to run before the version 17 step, which reads and fills this map.
        if (c.focusHoldLots == null) c.focusHoldLots = new TreeMap<>();
        if (c.configVersion < 17) {

            if (c.focusHoldPrice > 0 && c.focusHoldLots.isEmpty()) c.focusHoldLots.put("1", c.focusHoldPrice);
            c.focusHoldPrice = 0;
            c.configVersion = 17;
        }
        if (c.configVersion < 18) {

            if (c.passiveResearchIntervalSec < 40) c.passiveResearchIntervalSec = 40;
            if (c.passiveOrdersEveryMin > 0 && c.passiveOrdersEveryMin < 5) c.passiveOrdersEveryMin = 5;
            c.configVersion = 18;
        }
        if (c.configVersion < 19) {

            if (c.learnBlockBelow >= 0.45) c.learnBlockBelow = 0.25;
            else if (c.learnBlockBelow >= 0.30) c.learnBlockBelow = 0.10;
            else if (c.learnBlockBelow >= 0.20) c.learnBlockBelow = 0.05;
            c.configVersion = 19;
        }
        if (c.configVersion < 20) {

            if (c.passiveMinMargin <= 0.01) c.passiveMinMargin = 0.05;
            c.configVersion = 20;
        }
        if (c.configVersion < 21) {

            if (c.passiveSellQuoteMaxAgeMin > 10) c.passiveSellQuoteMaxAgeMin = 10;
            c.configVersion = 21;
        }
        if (c.configVersion < 22) {

            if (c.flipSalesRefMin == 30) c.flipSalesRefMin = 120;
            c.configVersion = 22;
        }
        if (c.configVersion < 23) {

            if (c.reconnectDelaySec == 5) c.reconnectDelaySec = 2;
            if (c.reconnectResumeDelaySec == 8) c.reconnectResumeDelaySec = 3;
            c.configVersion = 23;
        }
        if (c.configVersion < 24) {

            if (c.passiveOpenTimeoutMs == 8000) c.passiveOpenTimeoutMs = 4000;
            c.configVersion = 24;
        }
        c.dailyLossLimit = Math.max(0, c.dailyLossLimit);
        c.unprovenMaxBet = Math.max(0, c.unprovenMaxBet);
        c.carefulAfterLoss = Math.max(0, c.carefulAfterLoss);
        c.learnBlockBelow = Math.max(0, Math.min(1, c.learnBlockBelow));
        if (c.passiveCutLossAfterMin < 1) c.passiveCutLossAfterMin = 1;

        // 13L * 3_600_000L is 13 hours in milliseconds; the long literals keep the product in long
        // arithmetic.
        if (c.safetyPausedUntil > System.currentTimeMillis() + 13L * 3_600_000L) c.safetyPausedUntil = 0;

        // Applied after all steps, so a user edit below 32 is undone on each load even for a
        // current file.
        c.passiveCommandGapMs = Math.max(32, c.passiveCommandGapMs);
        c.minIntervalMs = Math.max(32, c.minIntervalMs);
        c.passiveMenuCloseWaitMs = Math.max(32, c.passiveMenuCloseWaitMs);
        c.passiveBuyDelayMs = Math.max(32, c.passiveBuyDelayMs);
        c.passivePageSettleMs = Math.max(32, c.passivePageSettleMs);
        c.serverCommandGapMs = Math.max(0, Math.min(2000, c.serverCommandGapMs));

        // Catches minMarginPct values above 1 that appear in files already past the version 3
        // step.
        if (c.minMarginPct > 1.0) {
            EventLog.log("config.fix", "minMarginPct", c.minMarginPct);
            c.minMarginPct /= 100.0;
        }
        applyStatics(c);
        INSTANCE = c;
        save();
    }

    /**
     * Copies settings into static fields of Money, TimedItems and PriceBook, which see changes
     * only when this runs. Changing priceDisplay, timedLorePattern or maxCrossLotRatio on INSTANCE
     * without calling it leaves the old statics in place.
     */
    static void applyStatics(Config c) {
        Money.truncate = "TRUNCATE".equalsIgnoreCase(c.priceDisplay);
        Money.sig3 = "SIG3".equalsIgnoreCase(c.priceDisplay);
        TimedItems.setPattern(c.timedLorePattern);
        PriceBook.MAX_CROSS_LOT_RATIO = c.maxCrossLotRatio > 1.0 ? c.maxCrossLotRatio : 20.0;
    }

    /**
     * Makes a deep copy through a JSON round trip with PtFiles.GSON, so the copy's lists, map and
     * arrays are separate objects from this one's. Fields the serializer skips come back at their
     * declared defaults.
     */
    public Config copy() {
        return PtFiles.GSON.fromJson(PtFiles.GSON.toJson(this), Config.class);
    }

    /**
     * Writes what AutoFlip.forSave returns for INSTANCE to the config file. Changes made to
     * INSTANCE are saved only when this is called, and load() calls it at the end.
     */
    public static void save() {
        PtFiles.write(PtFiles.config(), AutoFlip.forSave(INSTANCE));
    }
}
