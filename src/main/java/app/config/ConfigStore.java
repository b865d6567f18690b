/*
 * Keeps the app's settings, device identity, per-server credentials, access tokens and push tokens
 * as JSON-like nodes in memory and writes them to storage. init must run first: it loads the
 * config map through HistoryStore and the other three nodes through FileStore, then gives every
 * missing setting a default. Data tied to one server is filed under baseUrl inside each node. Most
 * setters change memory only; the map reaches storage through commitConfig, which a few setters,
 * storeConfigVersion, saveAll and shutdown call. setListener must come before any method that
 * reads the time, app context or protocol version from listener.
 */
package app.config;

import android.content.Context;
import android.os.Build;

import app.config.codec.JsonCodec;
import app.util.ReadOnlyList;
import app.core.ValueNode;
import app.model.SharingSession;
import app.model.Listener;
import app.util.AppContext;
import app.util.DeviceInfo;
import app.util.Environment;
import app.util.FileStore;
import app.util.Network;
import app.util.SafeVector;
import app.util.Store;
import app.util.StringUtils;

import java.util.Enumeration;
import java.util.Vector;

public class ConfigStore implements SyncController {

    public Environment context;
    public String appName;
    /**
     * Normalized server root with "/v2/" appended; it is the key for this server's entry in
     * tokenData, accountData, the pushV2 node and g.iurls, so entries for different servers never
     * collide.
     */
    public String baseUrl;
    /**
     * Holds the ver argument of init; storeCredentials saves it as the "key" field of the account
     * entry.
     */
    public String apiKey;
    /**
     * Digest of the package name's UTF-8 bytes, or null when hashing fails; it makes the
     * deviceFile and pushFile names specific to the package.
     */
    public String packageHash;
    /**
     * Set by setListener and cleared by shutdown; getToken, isConfigStale and storeConfigVersion
     * dereference it without a null check, while the setters dispatch events to it only when it is
     * non-null.
     */
    public AppHost listener;

    /**
     * Loads and saves configMap under the name config_v2 and reports whether remote storage is
     * available.
     */
    public HistoryStore configHelper = new HistoryStore();
    /**
     * True when configHelper is not remote; init then wipes the three FileStore files and starts
     * from empty nodes instead of reading them.
     */
    public boolean localOnly = false;
    /**
     * Holds every g.* setting; init guarantees it is non-null and seeded with defaults.
     */
    public ValueNode configMap;
    /**
     * Credentials per server, written to tokensFile.
     */
    public ValueNode accountData;
    /**
     * Access token and expiry per server, written to pushFile.
     */
    public ValueNode tokenData;
    /**
     * Device id plus the pushV2 node of push tokens, written to deviceFile.
     */
    public ValueNode deviceData;
    public String deviceFile;
    public String tokensFile;
    public String pushFile;
    /**
     * One FileStore serves all three files; it is declared as Store, so every use casts it back to
     * FileStore.
     */
    public Store accountsFile;
    /**
     * Cached copies of the g.tkSt, g.accLnkd, g.crdCrtd, g.crdPoll, g.crdRfr and g.poiCrtd
     * settings; init overwrites these initial values from configMap or from each boolOrDefault
     * fallback, so the initializers here only matter before init.
     */
    public boolean tokensEnabled = true;
    public boolean accountLinked = true;
    public boolean cardsCreated = true;
    public boolean cardPoll = false;
    public boolean cardRefresh = false;
    public boolean poiCreated = false;

    /**
     * Holds registered listeners and the properties set by setProperty, and fans out the events
     * passed to dispatchEvent.
     */
    public EventDispatcher events = new EventDispatcher("Config");
    /**
     * Built lazily by getUrls and reset to null by setInternalUrls, so the list is rebuilt only
     * after that reset.
     */
    public SafeVector<String> urlCache = null;

    /**
     * Base names for deviceFile, tokensFile and pushFile; HistoryStore.buildFileName combines them
     * with appName and, for two of them, packageHash.
     */
    public String deviceKey = "glympse_device_v2";
    public String accountsKey = "glympse_accounts_v2";
    public String tokensKey = "glympse_tokens_v2";

    /**
     * Config keys for the two share preferences, both seeded to true by init when absent.
     */
    public String sharePrefKey = "g.shareLoc";
    public String shareSpKey = "g.shareSp";

    @Override
    public void init(Environment appContext, String appName, String plat, String ver) {
        context = appContext;
        this.appName = appName;
        baseUrl = StringUtils.normalize(plat + "/v2/");
        apiKey = ver;

        // The cast requires the environment passed in to be an AppContext wrapping an Android
        // Context.
        Context ctx = ((AppContext) appContext).androidContext;
        int apiLevel = DeviceInfo.apiLevel;
        String pname = "unknown_id";
        // If the package name cannot be read, the placeholder "unknown_id" is hashed instead, so a
        // hash is still computed.
        try
        {
            pname = ctx.getPackageName();
        }
        catch (Throwable x)
        {
        }
        String hash = null;
        // Any failure while encoding or hashing is swallowed, leaving hash null, and buildFileName
        // then receives null for the package part.
        try
        {
            byte[] barr = pname.getBytes("UTF-8");
            int len = barr.length;
            hash = DeviceInfo.digest(barr);
        }
        catch (Throwable x)
        {
        }
        packageHash = hash;

        // The config map is loaded before the files because localOnly, derived from this helper,
        // decides whether the files are read or wiped.
        configHelper.init(context, this.appName, null, "config_v2");
        localOnly = !configHelper.isRemote();
        configMap = configHelper.load();

        // deviceFile and pushFile carry packageHash while tokensFile passes null, so the account
        // file name does not depend on the package.
        deviceFile = HistoryStore.buildFileName(appName, packageHash, deviceKey);
        tokensFile = HistoryStore.buildFileName(appName, null, accountsKey);
        pushFile = HistoryStore.buildFileName(appName, packageHash, tokensKey);

        accountsFile = new FileStore(((AppContext) context).androidContext);
        // Remote case: each file is read and parsed, and an empty read leaves the node null to be
        // replaced further down; deviceFile and pushFile use the true flag and tokensFile false,
        // matching the flag used for the same file in write and clear.
        if (!localOnly) {
            String str = ((FileStore) accountsFile).read(deviceFile, true);
            deviceData = StringUtils.isEmpty(str) ? null : JsonCodec.parse(str);
            str = ((FileStore) accountsFile).read(tokensFile, false);
            accountData = StringUtils.isEmpty(str) ? null : JsonCodec.parse(str);
            str = ((FileStore) accountsFile).read(pushFile, true);
            tokenData = StringUtils.isEmpty(str) ? null : JsonCodec.parse(str);
        } else {
            ((FileStore) accountsFile).clear(deviceFile, true);
            ((FileStore) accountsFile).clear(tokensFile, false);
            ((FileStore) accountsFile).clear(pushFile, true);

            // Local-only case: the files were just cleared and every node starts empty, so the
            // migration step below is skipped because deviceData is not null.
            deviceData = new JsonValue(2);
            accountData = new JsonValue(2);
            tokenData = new JsonValue(2);
        }

        // From here on each setting is written only when missing, so stored values always win over
        // these defaults.
        if (null == configMap) {
            configMap = new JsonValue(2);
        }
        if (!configMap.containsKey("g.cfgLabel")) {
            configMap.putString("g.cfgLabel", "");
        }
        // boolOrDefault both reads the stored flag and, when it is absent, writes the fallback
        // into the map, keeping these fields and configMap in step.
        tokensEnabled = boolOrDefault("g.tkSt", true);
        accountLinked = boolOrDefault("g.accLnkd", true);
        cardsCreated = boolOrDefault("g.crdCrtd", true);
        cardPoll = boolOrDefault("g.crdPoll", false);
        cardRefresh = boolOrDefault("g.crdRfr", false);
        poiCreated = boolOrDefault("g.poiCrtd", true);
        if (!configMap.containsKey(sharePrefKey)) {
            configMap.putBoolean(sharePrefKey, true);
        }
        if (!configMap.containsKey(shareSpKey)) {
            configMap.putBoolean(shareSpKey, true);
        }
        if (!configMap.containsKey("g.pGrAWa")) {
            configMap.putBoolean("g.pGrAWa", false);
        }
        if (!configMap.containsKey("g.tkTrmEn")) {
            configMap.putBoolean("g.tkTrmEn", true);
        }
        if (!configMap.containsKey("g.expOnAr")) {
            configMap.putLong("g.expOnAr", 1L);
        }
        if (!configMap.containsKey("g.delAfCom")) {
            configMap.putLong("g.delAfCom", 0L);
        }
        if (!configMap.containsKey("g.frcGlyProx")) {
            configMap.putBoolean("g.frcGlyProx", false);
        }
        if (!configMap.containsKey("g.debug")) {
            configMap.putBoolean("g.debug", false);
        }
        if (!configMap.containsKey("g.initProf")) {
            configMap.putBoolean("g.initProf", true);
        }
        if (!configMap.containsKey("g.frcRfr")) {
            configMap.putBoolean("g.frcRfr", false);
        }

        if (!configMap.containsKey("g.cards")) {
            configMap.putBoolean("g.cards", false);
        }
        if (!configMap.containsKey("g.pois")) {
            configMap.putBoolean("g.pois", false);
        }
        if (!configMap.containsKey("g.notifMsg")) {
            configMap.putString("g.notifMsg", "");
        }
        if (!configMap.containsKey("g.dbgLog")) {
            // 7 is also what parseLogLevel returns for an empty or unrecognized level name, so the
            // default and an unknown name give the same value.
            configMap.putLong("g.dbgLog", 7L);
        }
        if (!configMap.containsKey("g.fileLog")) {
            configMap.putLong("g.fileLog", 7L);
        }
        if (!configMap.containsKey("g.logUrl")) {
            configMap.putString("g.logUrl", "https://upload.share.example/");
        }
        if (!configMap.containsKey("g.logUpFrq")) {
            configMap.putLong("g.logUpFrq", 0L);
        }
        if (!configMap.containsKey("g.diagDat")) {
            configMap.putBoolean("g.diagDat", true);
        }
        if (!configMap.containsKey("g.getRt")) {
            configMap.putLong("g.getRt", 5000L);
        }
        if (!configMap.containsKey("g.mxTktLen")) {
            configMap.putLong("g.mxTktLen", 14400000L);
        }
        if (!configMap.containsKey("g.ptRtPrd")) {
            configMap.putLong("g.ptRtPrd", 120000L);
        }
        if (!configMap.containsKey("g.mxNmLen")) {
            configMap.putLong("g.mxNmLen", 64L);
        }
        if (!configMap.containsKey("g.ptRtPlgHg")) {
            configMap.putBoolean("g.ptRtPlgHg", true);
        }
        if (!configMap.containsKey("g.accPlgHg")) {
            configMap.putBoolean("g.accPlgHg", true);
        }
        if (!configMap.containsKey("g.ptRtStLw")) {
            configMap.putBoolean("g.ptRtStLw", false);
        }
        if (!configMap.containsKey("g.accStLw")) {
            configMap.putBoolean("g.accStLw", false);
        }
        if (!configMap.containsKey("g.invPolPsh")) {
            configMap.putBoolean("g.invPolPsh", true);
        }
        // g.dirProv is rebuilt as a fresh node with src 4 both when it is missing and when its
        // stored src is 1; any other stored src is kept. Example: a saved src of 1 becomes 4,
        // while a saved src of 2 stays 2.
        if (!configMap.containsKey("g.dirProv")) {
            JsonValue prov = new JsonValue(2);
            if (prov.properties != null) {
                prov.properties.put("src", new JsonValue(4L));
            }
            configMap.put("g.dirProv", prov);
        } else if (1L == configMap.getChild("g.dirProv").getLong("src")) {
            JsonValue prov = new JsonValue(2);
            if (prov.properties != null) {
                prov.properties.put("src", new JsonValue(4L));
            }
            configMap.put("g.dirProv", prov);
        }
        // Default g.advXoaPrf is a list holding one profile with id platform_prox, filter_radius
        // 1000.0 and arrival_radius 60.0; it is added only when the key is absent.
        if (!configMap.containsKey("g.advXoaPrf")) {
            JsonValue profiles = new JsonValue(1);
            JsonValue profile = new JsonValue(2);
            if (profile.properties != null) {
                profile.properties.put("id", new JsonValue("platform_prox"));
            }
            if (profile.properties != null) {
                profile.properties.put("filter_radius", new JsonValue(1000.0));
            }
            if (profile.properties != null) {
                profile.properties.put("arrival_radius", new JsonValue(60.0));
            }
            Vector items = profiles.items;
            if (items != null) {
                items.addElement(profile);
            }
            configMap.put("g.advXoaPrf", profiles);
        }

        // Remote reads of empty files leave these null; replacing them here lets later getChild
        // and put calls run without null checks.
        if (null == accountData) {
            accountData = new JsonValue(2);
        }
        if (null == tokenData) {
            tokenData = new JsonValue(2);
        }

        // migrate device data saved without the package hash
        if (null == deviceData) {
            // Only reached when the hashed deviceFile held nothing. The older file name without
            // packageHash is tried; if it has data, that data is parsed, the old file is deleted
            // and the data is rewritten under the hashed name, so the migration happens once.
            String org = HistoryStore.buildFileName(this.appName, null, deviceKey);
            String str = ((FileStore) accountsFile).read(org, true);
            if (StringUtils.isEmpty(str)) {
                deviceData = new JsonValue(2);
            } else {
                deviceData = JsonCodec.parse(str);
                ((FileStore) accountsFile).clear(org, true);
                persistDevice();
            }
        }
        // After this, every later path can rely on deviceData having an id and a pushV2 node; a
        // new id is generated only when none was stored.
        if (!deviceData.containsKey("id")) {
            deviceData.putString("id", DeviceInfo.newId());
        }
        if (!deviceData.containsKey("pushV2")) {
            JsonValue push = new JsonValue(2);
            deviceData.put("pushV2", push);
        }
    }

    /**
     * Reads g.cards, seeded false by init; getUrls consults it when building the URL list.
     */
    @Override
    public boolean hasCards() {
        return configMap.getBoolean("g.cards");
    }

    @Override
    public boolean hasPois() {
        return configMap.getBoolean("g.pois");
    }

    @Override
    public boolean isDiagnosticData() {
        return configMap.getBoolean("g.diagDat");
    }

    /**
     * Returns the cached field rather than reading configMap; setCardsCreated keeps both in step.
     */
    @Override
    public boolean isCardsCreated() {
        return cardsCreated;
    }

    @Override
    public boolean isPoiCreated() {
        return poiCreated;
    }

    @Override
    public boolean isCardPoll() {
        return cardPoll;
    }

    @Override
    public boolean isCardRefresh() {
        return cardRefresh;
    }

    @Override
    public String getViewer() {
        // g.viewer is not seeded by init, so until setViewer runs this returns whatever getString
        // yields for an absent key.
        return configMap.getString("g.viewer");
    }

    @Override
    public ValueNode getDirProvider() {
        // Present after init, since init seeds or rebuilds g.dirProv.
        return configMap.getChild("g.dirProv");
    }

    @Override
    public ValueNode getAdvancedXoaProfiles() {
        return configMap.getChild("g.advXoaPrf");
    }

    @Override
    public ValueNode getConfigMap() {
        // Returns the live map itself, so changes made by a caller affect this store and are saved
        // on the next commitConfig.
        return configMap;
    }

    @Override
    public String getToken() {
        ValueNode tok = tokenData.getChild(baseUrl);
        if (null == tok) {
            return null;
        }

        // The entry's valid value is compared with listener time, and an expired entry is deleted
        // and persisted through clearToken. Example: valid 1000 at time 1001 returns null and
        // removes the entry, while at time 1000 the token is still returned.
        if (tok.getLong("valid") < listener.getTime()) {
            clearToken();
            return null;
        }
        return tok.getString("token");
    }

    @Override
    public ValueNode getAccountNode() {
        // Returns this server's entry as written by storeCredentials, or null when none exists.
        String org = this.baseUrl;
        return (null == accountData) ? null : accountData.getChild(org);
    }

    @Override
    public ValueNode getTokenData() {
        return tokenData;
    }

    @Override
    public ReadOnlyList<String> getUrls() {
        // Builds the allow-list once, in this order: the keys of this server's g.iurls entry, each
        // given a trailing slash, or two default hosts when there is none; then the cards host
        // when hasCards is true; then six custom schemes. Example: keys "a.example" and
        // "b.example/" give "a.example/" and "b.example/" before the schemes.
        if (null == urlCache) {
            SafeVector<String> arr = new SafeVector<>();

            // first any known "internal" URLs
            ValueNode iurls = configMap.getChild("g.iurls");
            ValueNode iarr = (null == iurls) ? null : iurls.getChild(baseUrl);

            // fallback to defaults when none found
            if (null == iarr) {
                arr.addElement("share.example/"); //$NON-NLS-1$
                arr.addElement("share-me.example/"); //$NON-NLS-1$
            } else {
                // Only the keys of the server's node serve as URLs; the values stored under them
                // are ignored.
                Enumeration<String> en = iarr.keys();
                while (en.hasMoreElements()) {
                    String val = en.nextElement();
                    if (!val.endsWith("/")) { //$NON-NLS-1$
                        val = val + "/";
                    }
                    arr.addElement(val);
                }
            }

            // post cards creation allow cards url
            if (hasCards()) {
                // Because the list is cached, a later change to g.cards takes effect here only
                // after setInternalUrls resets the cache.
                arr.addElement("share-cards.example/"); //$NON-NLS-1$
            }

            // always allow custom schemes
            arr.addElement("share:"); //$NON-NLS-1$
            arr.addElement("share2:"); //$NON-NLS-1$
            arr.addElement("share3:"); //$NON-NLS-1$
            arr.addElement("share4:"); //$NON-NLS-1$
            arr.addElement("share5:"); //$NON-NLS-1$
            arr.addElement("share6:"); //$NON-NLS-1$

            urlCache = arr;
        }

        return urlCache;
    }

    /** replaces the internal URLs known for the current server */
    @Override
    public void setInternalUrls(ValueNode urls) {
        // Creates the g.iurls container on first use, stores urls under baseUrl in place of any
        // earlier entry, and clears urlCache so getUrls rebuilds; the map is not committed here.
        ValueNode iurls = configMap.getChild("g.iurls");
        if (null == iurls) {
            iurls = new JsonValue(2);
            configMap.put("g.iurls", iurls);
        }
        iurls.put(baseUrl, urls);
        urlCache = null;
    }

    @Override
    public int getPollPeriod() {
        // The stored long is narrowed to int.
        return (int) configMap.getLong("g.ptRtPrd");
    }

    @Override
    public long getRetentionMillis() {
        // two days
        return 172800000L;
    }

    @Override
    public long getMaxTicketLength() {
        return configMap.getLong("g.mxTktLen");
    }

    @Override
    public long getAccountsCreatedTtl() {
        // Returns the g.logUpFrq value, the same one setLogUploadFrequency writes.
        return configMap.getLong("g.logUpFrq");
    }

    @Override
    public long getRefreshPeriod() {
        return configMap.getLong("g.getRt");
    }

    @Override
    public ReadOnlyList<Listener> getListeners() {
        return events.listeners;
    }

    @Override
    public void setProperty(long key, Object value) {
        // Stores the value in the dispatcher's property table, keyed by the long.
        events.properties.put(key, value);
    }

    @Override
    public long getAccountCreated() {
        // g.accCrtd is not seeded by init.
        return configMap.getLong("g.accCrtd");
    }

    @Override
    public void setAccountCreated(long created) {
        configMap.putLong("g.accCrtd", created);
    }

    @Override
    public boolean isLocalOnly() {
        return localOnly;
    }

    @Override
    public String getDeviceId() {
        return deviceData.getString("id");
    }

    @Override
    public void setDeviceId(String id) {
        // Null or empty ids are ignored, so the stored id is never cleared here; a valid id is
        // written to deviceFile at once.
        if (StringUtils.isEmpty(id) || deviceData == null) {
            return;
        }
        deviceData.putString("id", id);
        persistDevice();
    }

    @Override
    public long getDebugLog() {
        return configMap.getLong("g.dbgLog");
    }

    @Override
    public String getNotifMessage() {
        return configMap.getString("g.notifMsg");
    }

    @Override
    public int getDeleteAfterComplete() {
        return (int) configMap.getLong("g.delAfCom");
    }

    @Override
    public int getExpireOnArrival() {
        return (int) configMap.getLong("g.expOnAr");
    }

    @Override
    public int getMaxNameLength() {
        return (int) configMap.getLong("g.mxNmLen");
    }

    @Override
    public long getFileLog() {
        return configMap.getLong("g.fileLog");
    }

    @Override
    public String getLogUrl() {
        return configMap.getString("g.logUrl");
    }

    @Override
    public boolean isTicketTrimEnabled() {
        return configMap.getBoolean("g.tkTrmEn");
    }

    @Override
    public long getTrimPeriod() {
        // Returns 600000 when g.tkTrmEn is true and 604800000 otherwise; with the default of true
        // the shorter value applies.
        return configMap.getBoolean("g.tkTrmEn") ? 600000L : 604800000L;
    }

    /** store records about post-creation state */
    @Override
    public void setCardsCreated(boolean val) {
        // Writes and commits only on a real change, so repeating the current value causes no
        // storage write.
        if (val != cardsCreated) {
            cardsCreated = val;
            configMap.putBoolean("g.crdCrtd", val);
            commitConfig();
        }
    }

    /** store records about post-creation state */
    @Override
    public void setPoiCreated(boolean val) {
        if (val != poiCreated) {
            poiCreated = val;
            configMap.putBoolean("g.poiCrtd", val);
            commitConfig();
        }
    }

    @Override
    public void setAccountLinked(boolean val) {
        // Unlike setCardsCreated, a change here also notifies the listener with codes 11 and 8;
        // setTokensEnabled does the same with 11 and 4.
        if (val != accountLinked) {
            accountLinked = val;
            configMap.putBoolean("g.accLnkd", val);
            commitConfig();
            AppHost listener = this.listener;
            if (null != listener) {
                dispatchEvent(listener, 11, 8, null);
            }
        }
    }

    @Override
    public void setConfigLabel(String label) {
        configMap.putString("g.cfgLabel", label);
    }

    @Override
    public String getConfigLabel() {
        return configMap.getString("g.cfgLabel");
    }

    @Override
    public boolean isTokensEnabled() {
        return tokensEnabled;
    }

    @Override
    public boolean isAccountLinked() {
        return accountLinked;
    }

    @Override
    public void setTokensEnabled(boolean val) {
        if (val != tokensEnabled) {
            tokensEnabled = val;
            configMap.putBoolean("g.tkSt", val);
            commitConfig();

            AppHost listener = this.listener;
            if (null != listener) {
                dispatchEvent(listener, 11, 4, null);
            }
        }
    }

    @Override
    public void setPollPeriod(int period) {
        // Like most setters below, this only changes the in-memory map; the value reaches storage
        // on the next commitConfig, saveAll or shutdown.
        configMap.putLong("g.ptRtPrd", period);
    }

    @Override
    public void setPollHighAccuracy(boolean val) {
        configMap.putBoolean("g.ptRtPlgHg", val);
    }

    @Override
    public boolean isPollHighAccuracy() {
        return configMap.getBoolean("g.ptRtPlgHg");
    }

    @Override
    public void setPollStateLow(boolean val) {
        configMap.putBoolean("g.ptRtStLw", val);
    }

    @Override
    public boolean isPollStateLow() {
        return configMap.getBoolean("g.ptRtStLw");
    }

    @Override
    public void setInvalidatePush(boolean val) {
        configMap.putBoolean("g.invPolPsh", val);
    }

    @Override
    public void setAccountHighAccuracy(boolean val) {
        configMap.putBoolean("g.accPlgHg", val);
    }

    @Override
    public boolean isAccountHighAccuracy() {
        return configMap.getBoolean("g.accPlgHg");
    }

    @Override
    public void setAccountLowPower(boolean val) {
        configMap.putBoolean("g.accStLw", val);
    }

    @Override
    public boolean isAccountLowPower() {
        return configMap.getBoolean("g.accStLw");
    }

    @Override
    public void setPushGrantAwait(boolean val) {
        configMap.putBoolean("g.pGrAWa", val);
    }

    @Override
    public void setViewer(String viewer) {
        configMap.putString("g.viewer", viewer);
    }

    /** set the maximum allowed ticket length */
    @Override
    public void setMaxTicketLength(long value) {
        configMap.putLong("g.mxTktLen", value);
    }

    /** set the maximum allowed name length */
    @Override
    public void setMaxNameLength(int value) {
        configMap.putLong("g.mxNmLen", value);
    }

    @Override
    public void setDebugLog(String debug) {
        // The level name maps through parseLogLevel, so an unrecognized name stores 7.
        long len = parseLogLevel(debug);
        configMap.putLong("g.dbgLog", len);
    }

    @Override
    public void setLogUploadFrequency(long freq) {
        configMap.putLong("g.logUpFrq", freq);
    }

    @Override
    public void setFileLog(String file) {
        long len = parseLogLevel(file);
        configMap.putLong("g.fileLog", len);
    }

    @Override
    public void setLogUrl(String url) {
        configMap.putString("g.logUrl", url);
    }

    @Override
    public void setSharePref(boolean val) {
        // Notifies on every call, even when the value is unchanged, and does not commit the map.
        configMap.putBoolean(sharePrefKey, val);
        AppHost listener = this.listener;
        if (null != listener) {
            dispatchEvent(listener, 11, 2, null);
        }
    }

    @Override
    public boolean isSharePref() {
        return configMap.getBoolean(sharePrefKey);
    }

    @Override
    public boolean isShareSp() {
        return configMap.getBoolean(shareSpKey);
    }

    /** Whether the session takes the device's location for the app's active ticket. */
    @Override
    public void setLocationTracking(boolean val) {
        configMap.putBoolean("g.locTrk", val);
    }

    @Override
    public boolean isLocationTracking() {
        return configMap.getBoolean("g.locTrk");
    }

    /**
     * determines if the passed parameter is one of the allowed URLs. This does
     * not take into account the validity of the URL string, only that it is
     * one of the known/allowed URLs.
     */
    @Override
    public boolean isAllowedUrl(String url) {
        if (StringUtils.isEmpty(url) || null == configMap || null == baseUrl) {
            return true;  // assume nothing messed up until configuration is loaded
        }

        // if no trailing slash (or colon), add one
        if (!url.endsWith("/") && !url.endsWith(":")) {
            url = url + "/";
        }

        SafeVector<String> urls = (SafeVector<String>) getUrls();
        for (int ix = 0, length = urls.size(); ix < length; ix++) {
            if (urls.elementAt(ix).equals(url)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isForceInternalProximity() {
        // Also true whenever the device is offline, regardless of the stored flag.
        return configMap.getBoolean("g.frcGlyProx") || !Network.isOnline(((AppContext) context).androidContext);
    }

    @Override
    public boolean isForceRefresh() {
        return configMap.getBoolean("g.frcRfr");
    }

    @Override
    public boolean isPushGrantAwait() {
        return configMap.getBoolean("g.pGrAWa");
    }

    @Override
    public boolean isConfigStale() {
        // Stale when no version record exists or when the app version, OS release or protocol
        // version differs from what storeConfigVersion saved; requires listener to be set.
        ValueNode map = configMap.getChild("g.cfgVer");
        if (null == map) {
            return true;
        }

        String av = DeviceInfo.versionName(((AppContext) listener.getAppContext()).androidContext);
        String ov = Build.VERSION.RELEASE;
        String pv = listener.getProtocolVersion();
        return !(StringUtils.equal(map.getString("av"), av)
                && StringUtils.equal(map.getString("ov"), ov)
                && StringUtils.equal(map.getString("pv"), pv));
    }

    /** stores current app, OS and protocol versions within saved config data */
    @Override
    public void storeConfigVersion() {
        // Reuses an existing record or creates one, overwrites all three versions, and commits so
        // the record survives a restart for the next isConfigStale check.
        ValueNode map = configMap.getChild("g.cfgVer");
        if (null == map) {
            map = new JsonValue(2);
        }

        map.putString("av", DeviceInfo.versionName(((AppContext) listener.getAppContext()).androidContext));
        map.putString("ov", Build.VERSION.RELEASE);
        map.putString("pv", listener.getProtocolVersion());

        configMap.put("g.cfgVer", map);
        commitConfig();
    }

    /** stores credentials within saved account data */
    @Override
    public void storeCredentials(String un, String psw) {
        // Replaces any earlier credentials for this server; accountData is written at once, and
        // apart from this, only saveAll writes tokensFile.
        String org = baseUrl;
        String key = apiKey;

        JsonValue account = new JsonValue(2);
        if (account.properties != null) {
            account.properties.put("key", new JsonValue(key));
        }
        if (account.properties != null) {
            account.properties.put("un", new JsonValue(un));
        }
        if (account.properties != null) {
            account.properties.put("psw", new JsonValue(psw));
        }

        accountData.put(org, account);

        // just write immediately
        ((FileStore) accountsFile).write(tokensFile, JsonCodec.write(accountData), false);
    }

    /** stores current access token within saved token data */
    @Override
    public void storeToken(String token, long valid) {
        // Replaces this server's entry and writes pushFile at once; getToken later compares valid
        // with listener.getTime().
        JsonValue tok = new JsonValue(2);
        if (tok.properties != null) {
            tok.properties.put("token", new JsonValue(token));
        }
        if (tok.properties != null) {
            tok.properties.put("valid", new JsonValue(valid));
        }

        tokenData.put(baseUrl, tok);
        persistTokens();
    }

    /** removes access token from saved token data */
    @Override
    public void clearToken() {
        tokenData.remove(baseUrl);
        persistTokens();
    }

    /** query a specific tracking push token for given channel */
    @Override
    public String getPushId(String channel) {
        // Returns null and drops the entry when the stored ver differs from the current app
        // version or ts is more than a week old, persisting each drop. Example: a token stored
        // eight days ago is removed and null is returned.
        if (StringUtils.isEmpty(channel)) {
            return null;
        }

        // deviceData holds pushV2 after init, so only the server entry may be missing.
        ValueNode account = deviceData.getChild("pushV2").getChild(baseUrl);
        if (null == account) {
            return null;
        }

        // each account has a collection of push tokens
        ValueNode push = account.getChild(channel);
        if (null == push) {
            return null;
        }

        // validate current version matches original
        String ver = StringUtils.normalize(DeviceInfo.versionName(((AppContext) context).androidContext));
        if (!StringUtils.equal(ver, push.getString("ver"))) {
            account.remove(channel);
            persistDevice();
            return null;
        }

        // validate time stamp to make sure token isn't "too old" (one week)
        long ts = push.getLong("ts");
        if (ts + 604800000L < System.currentTimeMillis()) {
            account.remove(channel);
            persistDevice();
            return null;
        }

        return push.getString("id");
    }

    /**
     * stores latest tracking push token, along with a time stamp and the
     * current app version
     */
    @Override
    public void storePush(String channel, String id) {
        // validate there's a place to store data
        ValueNode tracking = deviceData.getChild("pushV2");
        if (null == tracking || StringUtils.isEmpty(channel)) {
            return;
        }

        // create account node if it doesn't exist
        ValueNode account = tracking.getChild(baseUrl);
        if (null == account) {
            account = new JsonValue(2);
            tracking.put(baseUrl, account);
        }

        JsonValue push = new JsonValue(2);
        // ts and ver are the values getPushId later checks to expire the token.
        long ts = System.currentTimeMillis();
        if (push.properties != null) {
            push.properties.put("ts", new JsonValue(ts));
        }
        if (push.properties != null) {
            push.properties.put("id", new JsonValue(id));
        }
        // keep track of app version just to be safe
        String ver = StringUtils.normalize(DeviceInfo.versionName(((AppContext) context).androidContext));
        if (push.properties != null) {
            push.properties.put("ver", new JsonValue(ver));
        }

        account.put(channel, push);
        persistDevice();
    }

    @Override
    public void removePush(String channel) {
        // A missing container, an empty channel or no entry for this server makes this a no-op
        // with no write.
        ValueNode tracking = deviceData.getChild("pushV2");
        if (null == tracking || StringUtils.isEmpty(channel)) {
            return;
        }

        ValueNode account = tracking.getChild(baseUrl);
        if (null == account) {
            return;
        }

        account.remove(channel);
        persistDevice();
    }

    @Override
    public void shutdown() {
        // Returns early when no listener is set, so calling it before setListener or a second time
        // does nothing; otherwise all data is saved, the helper closed and the listener cleared.
        if (null == listener) {
            return;
        }

        saveAll();

        configHelper.close();

        listener = null;
    }

    @Override
    public void saveAll() {
        // Writes all four stores: config map, device file, account file and token file.
        commitConfig();
        persistDevice();
        ((FileStore) accountsFile).write(tokensFile, JsonCodec.write(accountData), false);
        persistTokens();
    }

    @Override
    public boolean addListener(Listener listener) {
        return events.addListener(listener);
    }

    @Override
    public boolean removeListener(Listener listener) {
        return events.removeListener(listener);
    }

    /**
     * Serializes the whole deviceData node on each call.
     */
    public final void persistDevice() {
        ((FileStore) accountsFile).write(deviceFile, JsonCodec.write(deviceData), true);
    }

    public final void persistTokens() {
        ((FileStore) accountsFile).write(pushFile, JsonCodec.write(tokenData), true);
    }

    @Override
    public void setListener(AppHost listener) {
        this.listener = listener;
        // In local-only mode init wiped the files, so the freshly built defaults are written out
        // as soon as a listener is set.
        if (localOnly) {
            saveAll();
        }
    }

    @Override
    public void dispatchEvent(SharingSession context, int msgContext, int msgWhat, Object msgExtra) {
        // Forwards this store as the source, together with the session and both codes, to the
        // dispatcher's notify.
        events.notify(this, context, msgContext, msgWhat, msgExtra);
    }

    public final void commitConfig() {
        configHelper.save(configMap);
    }

    /**
     * Returns the stored flag when the key exists; otherwise writes the fallback into the map
     * without committing and returns it.
     */
    public final boolean boolOrDefault(String key, boolean fallback) {
        if (configMap.containsKey(key)) {
            return configMap.getBoolean(key);
        } else {
            configMap.putBoolean(key, fallback);
            return fallback;
        }
    }

    public static long parseLogLevel(String level) {
        // Names compare case-insensitively, so "Error" gives 5; null, empty or unrecognized names
        // fall through to 7.
        if (!StringUtils.isEmpty(level)) {
            if (level.equalsIgnoreCase("info")) {
                return 1L;
            } else if (level.equalsIgnoreCase("dump")) {
                return 2L;
            } else if (level.equalsIgnoreCase("notice")) {
                return 3L;
            } else if (level.equalsIgnoreCase("warning")) {
                return 4L;
            } else if (level.equalsIgnoreCase("error")) {
                return 5L;
            } else if (level.equalsIgnoreCase("critical")) {
                return 6L;
            }
        }
        return 7L;
    }

}
