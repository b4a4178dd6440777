/*
 * Builds and wires the data layer and services in a fixed order. The constructor picks the API and
 * web socket endpoints. setUpDAOs then opens one SQLite job queue, turns on foreign keys, creates
 * or upgrades tables and records the schema version. Only after that does
 * setUpServicesWithProvider build the managers that use those tables. One Session object is shared
 * by the HTTP client and the event receiver and is updated in place. startService and stopService
 * open and close the event receiver, setUpBundleContent loads bundled stickers once per asset
 * version, and reset wipes stored data except stickers.
 */
package com.obletec.howler;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteJob;
import com.almworks.sqlite4java.SQLiteQueue;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.obletec.howler.auth.Authenticator;
import com.obletec.howler.auth.Session;
import com.obletec.howler.db.DBInfo;
import com.obletec.howler.event.EventReceiver;
import com.obletec.howler.event.RemoteEventFactory;
import com.obletec.howler.message.MessageDAO;
import com.obletec.howler.message.MessageFactory;
import com.obletec.howler.message.MessageManager;
import com.obletec.howler.room.RoomDAO;
import com.obletec.howler.room.RoomManager;
import com.obletec.howler.service.BundleLoader;
import com.obletec.howler.service.ExceptionLogger;
import com.obletec.howler.service.FileManager;
import com.obletec.howler.service.FileManagerImpl;
import com.obletec.howler.service.NetworkReachability;
import com.obletec.howler.service.SharedPreferences;
import com.obletec.howler.service.SystemServiceProvider;
import com.obletec.howler.service.WebSocketClient;
import com.obletec.howler.service.audio.RemoteAudioPlayer;
import com.obletec.howler.service.audio.RemoteAudioPlayerItemFactory;
import com.obletec.howler.service.http.HttpClient;
import com.obletec.howler.sticker.StickerDAO;
import com.obletec.howler.sticker.StickerLoader;
import com.obletec.howler.sticker.StickerManager;
import com.obletec.howler.task.TaskDAO;
import com.obletec.howler.task.TaskManager;
import com.obletec.howler.user.ContactDAO;
import com.obletec.howler.user.ContactUploader;
import com.obletec.howler.user.ObletecUser;
import com.obletec.howler.user.ObletecUserDAO;
import com.obletec.howler.user.ObletecUserManager;
import com.obletec.howler.user.LocalUserDAO;
import com.obletec.howler.user.LocalUserManager;
import com.obletec.howler.user.Me;
import com.obletec.howler.user.suggestion.SuggestionManager;
import com.obletec.howler.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered with its own authenticator as a session listener, so token changes reach the shared
 * Session.
 */
public class HowlerService implements Authenticator.SessionUpdateListener {
    public static final String API_URL_PRODUCTION = "https://api.chat.example/v2.0";
    public static final String API_URL_ALPHA = "https://alpha-api.chat.example/v2.0";
    public static final String WS_URL_PRODUCTION = "wss://ws.chat.example/ws/v2.0";
    public static final String WS_URL_ALPHA = "wss://alpha-ws.chat.example/ws/v2.0";
    public static final String DOMAIN_FOR_AUTO_ACCESS_TOKEN = "chat.example";
    /**
     * Appended to the SERVER_PROPERTY address to build both the API path and the web socket path.
     */
    public static final String API_VERSION = "v2.0";
    /**
     * System property naming a server to use instead of the built-in endpoints, for example
     * "http://localhost:8080". The API is then at "http://localhost:8080/v2.0", the web socket at
     * "ws://localhost:8081/ws/v2.0" (wss for https; the next port when one is named), and the
     * token is added to URLs on that host. HowlerApplication points Parse at
     * "http://localhost:8080/1/".
     */
    public static final String SERVER_PROPERTY = "howler.server";

    private static final String TAG = "HowlerService";
    /**
     * Stored after a successful bundle load. Raising it makes setUpBundleContent load the bundle
     * again wherever a lower value is stored.
     */
    private static final Float CURRENT_ASSET_VERSION = 3.0f;
    private static final String ASSET_VERSION_PREFERENCE_KEY = "ASSET_VERSION_PREFERENCE_KEY";


    private Me me;
    private ObletecUserManager obletecUserManager;
    private Authenticator authenticator;
    private EventReceiver eventReceiver;
    private EventBus eventBus;
    private SystemServiceProvider provider;
    private TaskManager taskManager;
    /**
     * One queue runs every database job from all DAOs and MetaDAO, one at a time on its own
     * thread.
     */
    private SQLiteQueue dbQueue;
    private ObletecUserDAO obletecUserDAO;
    private ContactDAO contactDAO;
    private MessageDAO messageDAO;
    private TaskDAO taskDAO;
    /**
     * Shared with the HTTP client and the event receiver. Token changes are written into this
     * object rather than replacing it.
     */
    private Session session;
    private MessageFactory messageFactory;
    private RoomDAO roomDAO;
    private RoomManager roomManager;
    private LocalUserManager localUserManager;
    private LocalUserDAO localUserDAO;
    private MessageManager messageManager;
    private StickerManager stickerManager;
    private BundleLoader bundleLoader;
    private FileManager fileManager;
    /**
     * Chosen in the constructor; setWebSocketURL does not change it.
     */
    private String webSocketURL;
    private HttpClient httpClient;
    private List<EntityDAO> entityDAOs;
    private SuggestionManager suggestionManager;
    private RemoteAudioPlayerItemFactory remoteAudioPlayerItemFactory;
    private RemoteAudioPlayer remoteAudioPlayer;
    private StickerDAO stickerDAO;
    private StickerLoader stickerLoader;
    /**
     * The host that the access token is added to URLs for: the built-in domain, or that of the
     * server named by SERVER_PROPERTY.
     */
    private String tokenDomain = DOMAIN_FOR_AUTO_ACCESS_TOKEN;

    public HowlerService(SystemServiceProvider systemProvider, ProductFlavors buildType) {
        super();
        // ALPHA.equals keeps a null buildType on the production endpoints.
        webSocketURL = ProductFlavors.ALPHA.equals(buildType) ? WS_URL_ALPHA : WS_URL_PRODUCTION;
        String apiURL = ProductFlavors.ALPHA.equals(buildType) ? API_URL_ALPHA : API_URL_PRODUCTION;
        // Read before anything is built, so that no request (a stored task) goes to the built-in
        // endpoints.
        String server = getServerSetting();
        if (!server.isEmpty()) {
            // The setting must be an absolute URI with a scheme and host, and URI.create throws
            // IllegalArgumentException on malformed text. For example, scheme https, host srv and
            // port 9000 give a wss socket on srv port 9001 under /ws/v2.0, an API at the same
            // address plus /v2.0, and srv as the token host.
            URI uri = URI.create(server);
            webSocketURL = uri.getScheme().replaceFirst("^http", "ws") + "://" + uri.getHost()
                    + (uri.getPort() > 0 ? ":" + (uri.getPort() + 1) : "") + "/ws/" + API_VERSION;
            apiURL = server + "/" + API_VERSION;
            tokenDomain = uri.getHost();
        }
        this.provider = systemProvider;
        // setUpDAOs must run first: it builds the DAOs and the event bus that
        // setUpServicesWithProvider hands to the HTTP client and managers.
        setUpDAOs();
        setUpServicesWithProvider(apiURL);
    }

    /**
     * The server named by SERVER_PROPERTY without a trailing "/", or "" when it is unset.
     */
    public static String getServerSetting() {
        // Removes a whole run of trailing slashes, so two slashes after the port both go; unset
        // yields "".
        return System.getProperty(SERVER_PROPERTY, "").replaceAll("/+$", "");
    }

    /**
     * Loads bundled stickers only when the stored asset version is below CURRENT_ASSET_VERSION. It
     * relies on the audio item factory, file manager and sticker manager built in the constructor.
     */
    public void setUpBundleContent() {
        SharedPreferences sharedPreferences = getProvider().getSharedPreferences();
        Float currentAssetVersion = sharedPreferences.getFloat(ASSET_VERSION_PREFERENCE_KEY);
        // A stored version of 3.0 or more means the bundle was loaded before, so nothing is
        // redone.
        if (currentAssetVersion >= CURRENT_ASSET_VERSION) return;

        boolean contentLoaded = true;
        bundleLoader = getProvider().getBundleLoader();
        bundleLoader.prepareBundleContent(sharedPreferences, CURRENT_ASSET_VERSION);
        stickerLoader = new StickerLoader(bundleLoader, remoteAudioPlayerItemFactory, provider.getStickerFilePath(), fileManager);
        try {
            stickerManager.updateStickers(stickerLoader.getStickers());
        } catch (AppError appError) {
            appError.printStackTrace();
            contentLoaded = false;
        }

        // The version is stored only when the sticker update raised no AppError, so a failed load
        // is tried again on the next call.
        if (contentLoaded) {
            sharedPreferences.put(ASSET_VERSION_PREFERENCE_KEY, CURRENT_ASSET_VERSION.floatValue());
            sharedPreferences.sync();
        }
    }

    private void setUpDAOs() {
        // The file is created here only to learn whether the database is new. A creation failure
        // is only logged and setup goes on.
        File dbFile = new File(getProvider().getDbPath());
        boolean isCreateNewDB = false;

        if (!dbFile.exists()) {
            try {
                if (dbFile.createNewFile()) {
                    isCreateNewDB = true;
                } else {
                    Log.severe(TAG, "Fail to create db file!!");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        dbQueue = new SQLiteQueue(dbFile);
        dbQueue.start();
        dbQueue.execute(new SQLiteJob<Void>() {
            @Override
            protected Void job(SQLiteConnection sqLiteConnection) throws Throwable {
                sqLiteConnection.exec("PRAGMA foreign_keys = ON;");
                return null;
            }
        });
        try {
            // get() blocks until the meta table job has finished, since the version checks below
            // read that table.
            MetaDAO.createTableIfNeeded(dbQueue).get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every DAO shares the one queue; MessageDAO also takes the user and sticker DAOs.
        obletecUserDAO = new ObletecUserDAO(dbQueue);
        contactDAO = new ContactDAO(dbQueue);
        stickerDAO = new StickerDAO(dbQueue);
        messageDAO = new MessageDAO(dbQueue, obletecUserDAO, stickerDAO);
        taskDAO = new TaskDAO(dbQueue);
        roomDAO = new RoomDAO(dbQueue);
        localUserDAO = new LocalUserDAO(dbQueue);

        // This list is the order tables are created and upgraded in; they are cleared in reverse.
        entityDAOs = new ArrayList<>();
        entityDAOs.add(obletecUserDAO);
        entityDAOs.add(contactDAO);
        entityDAOs.add(messageDAO);
        entityDAOs.add(taskDAO);
        entityDAOs.add(roomDAO);
        entityDAOs.add(localUserDAO);
        entityDAOs.add(stickerDAO);

        handleTableUpgrade(isCreateNewDB, DBInfo.DATABASE_VERSION);
        // Built here so it exists before setUpServicesWithProvider passes it to the HTTP client.
        eventBus = new EventBus();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // stop(true) lets queued jobs finish before the queue thread ends, and join waits for that
        // thread.
        dbQueue.stop(true).join();
    }

    /**
     * Brings tables to currentVersion and records it in the meta table. Any exception is only
     * printed, and construction continues.
     */
    private void handleTableUpgrade(boolean createNewDB, int currentVersion) {
        // A new file gets every table created in list order, and no upgrade runs for it.
        if (createNewDB) {
            for (EntityDAO entityDAO : entityDAOs) {
                entityDAO.createTableIfNeeded();
            }
        }

        try {
            // The old version is 0 when no row exists. Example: for an existing file with stored 2
            // and DATABASE_VERSION 3, each DAO runs upgradeTable(2), then the row is updated to 3.
            int oldVersion = MetaDAO.fetchOldVersion(dbQueue).get();
            if (isNeedUpgrade(createNewDB, currentVersion, oldVersion)) {
                for (EntityDAO entityDAO : entityDAOs) {
                    entityDAO.upgradeTable(oldVersion);
                }
            }

            // Update when the row exists, insert otherwise. This also rewrites the row when the
            // stored version is higher than currentVersion.
            boolean isMetaVersionExist = MetaDAO.isVersionDataExist(dbQueue).get();
            if (isMetaVersionExist) {
                MetaDAO.updateMetaDbVersion(dbQueue, currentVersion);
            } else {
                MetaDAO.insertMetaDbVersion(dbQueue, currentVersion);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean isNeedUpgrade(boolean isNewDB, int currentVersion, int oldVersion) {
        // False for a new database, or when the stored version is equal or newer; for example, old
        // 3 and current 3 give false.
        return !isNewDB && currentVersion > oldVersion;
    }

    /**
     * Order matters here. The file manager exists before cache folders are made, the sticker
     * manager before the audio item factory, and every manager before the setters that link them.
     */
    private void setUpServicesWithProvider(String apiURL) {
        ExceptionLogger.setInstance(getProvider().getExceptionLogger());

        // Whatever the key chain holds, possibly nothing, seeds the session; startService checks
        // it before opening the event receiver.
        String accessToken = getProvider().getKeyChain().getString("access_token");
        session = new Session(accessToken);

        httpClient = getProvider().getHttpClient();
        httpClient.setBaseURL(apiURL);
        httpClient.setDomainToAppendAccessTokenAutomatically(tokenDomain);
        httpClient.setSession(session);
        httpClient.setEventBus(eventBus);

        me = new Me(getProvider().getMainHandler());
        messageFactory = new MessageFactory();

        localUserManager = new LocalUserManager(localUserDAO, getProvider().getMainHandler());

        obletecUserManager = new ObletecUserManager(obletecUserDAO, getProvider().getHttpClient(), getProvider().getMainHandler(),
                localUserManager, me);

        authenticator = new Authenticator();

        // Receives this service itself before most managers exist. Its stored tasks are loaded
        // only after the HTTP client and the managers are set up.
        taskManager = new TaskManager(taskDAO, this);

        stickerManager = new StickerManager(stickerDAO, httpClient, getProvider().getMainHandler());

        eventReceiver = new EventReceiver(webSocketURL, session, getProvider().getWebSocketClient(),
                new RemoteEventFactory(this), getProvider().getSharedPreferences(), getProvider().getMainHandler(),
                getProvider().getNetworkReachability(), getProvider().getHttpClient());

        fileManager = new FileManagerImpl();

        suggestionManager = new SuggestionManager(provider.getHttpClient(), provider.getDeviceInfoProvider(),
                localUserManager, provider.getCallHistoryProvider(), provider.getSharedPreferences());

        createCacheFoldersIfNeeded();
        remoteAudioPlayerItemFactory = new RemoteAudioPlayerItemFactory(stickerManager, provider.getStickerFilePath(), provider
                .getAudioFilePath());

        remoteAudioPlayer = new RemoteAudioPlayer(provider.getAudioPlayer(), httpClient, fileManager, provider.getMainHandler());
        messageManager = new MessageManager(messageDAO, messageFactory, obletecUserManager, getProvider().getMainHandler(), remoteAudioPlayer,
                remoteAudioPlayerItemFactory);

        roomManager = new RoomManager(roomDAO, getProvider().getMainHandler(), messageManager);

        // Kept only through me, which receives it below.
        ContactUploader contactUploader = new ContactUploader(httpClient, me, getProvider().getMainHandler());
        contactUploader.setLocalUserManager(localUserManager);

        // Runs after the HTTP client is configured and before the message manager is linked to the
        // task manager.
        taskManager.loadTasksFromDisk();
        messageManager.setTaskManager(taskManager);
        messageManager.setMe(me);
        messageManager.setRoomManager(roomManager);

        me.setSharedPreferences(getProvider().getSharedPreferences());
        me.setObletecUserManager(obletecUserManager);
        me.setLocalUserManager(localUserManager);
        me.setHttpClient(httpClient);
        me.setContactLoader(getProvider().getContactLoader());
        me.setContactDAO(contactDAO);
        me.setContactUploader(contactUploader);
        me.setRoomManager(roomManager);
        me.setSuggestionManager(suggestionManager);
        me.setPhoneNumberUtils(provider.getPhoneNumberUtils());

        authenticator.setHttpClient(httpClient);
        authenticator.setKeychain(getProvider().getKeyChain());
        authenticator.setMe(me);
        authenticator.setSharedPreferences(getProvider().getSharedPreferences());
        authenticator.setEventReceiver(eventReceiver);
        // Registers this service so that onSessionUpdate copies new tokens into the shared
        // session.
        authenticator.addSessionUpdateListener(this);

        roomManager.setHttpClient(httpClient);
        roomManager.setObletecUserManager(obletecUserManager);
        roomManager.setLocalUserManager(localUserManager);
        roomManager.setMe(me);
        roomManager.setPhoneNumberUtils(provider.getPhoneNumberUtils());
    }

    private void createCacheFoldersIfNeeded() {
        String[] cacheFolders = new String[]{
                getProvider().getAudioFilePath(),
                getProvider().getStickerFilePath()
        };

        for (String cacheFolderPath : cacheFolders) {
            File cacheFolder = fileManager.getFile(cacheFolderPath);
            if (!cacheFolder.exists()) {
                // mkdirs also makes missing parent folders, and a failure is only logged.
                if (!cacheFolder.mkdirs()) {
                    Log.severe(this, "Create folder " + cacheFolderPath + " failed");
                }
            }
        }
    }

    public void stopService() {
        // The null check lets this run even when the event receiver was never built.
        if (eventReceiver != null)
            eventReceiver.close();
    }

    public void startService() {
        String accessToken = session.getAccessToken();
        // A null or empty token keeps the web socket closed and only logs a warning.
        if (accessToken != null && !accessToken.isEmpty()) {
            eventReceiver.open();
        } else {
            Log.warning(TAG, "Refuse to start HowlerService with empty session");
        }
    }

    public void reset() {
        // Shared preferences are wiped first, then the tables, while sticker rows survive. The
        // session is emptied and detached from the provider's HTTP client.
        getProvider().getSharedPreferences().clear();
        clearDAOs();
        authenticator.reset();
        eventReceiver.close();
        eventReceiver.reset();
        session.reset();
        getProvider().getHttpClient().setSession(null);
    }

    private void clearDAOs() {
        // Children first: contact rows refer to users, and foreign keys are on.
        for (EntityDAO entityDao : Lists.reverse(entityDAOs)) {
            // Sticker rows are kept, so stickers remain after a reset.
            if (!(entityDao instanceof StickerDAO)) {
                entityDao.clearData();
            }
        }
    }

    public Authenticator getAuthenticator() {
        return authenticator;
    }

    public ObletecUserManager getObletecUserManager() {
        return obletecUserManager;
    }

    public EventReceiver getEventReceiver() {
        return eventReceiver;
    }

    public WebSocketClient getWebSocketClient() {
        // Fetched from the provider on each call rather than kept in a field.
        return getProvider().getWebSocketClient();
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public SystemServiceProvider getProvider() {
        return provider;
    }

    public Me getMe() {
        return me;
    }

    public Session getSession() {
        return session;
    }

    public ObletecUser getMeUser() {
        // Looks up me's entity id in the user manager on every call.
        return getObletecUserManager().getUserByEntityId(me.getUserEntityId());
    }

    public void updateSessionFromKeyChain() {
        // Re-reads the stored token into the same Session object, so every holder of it sees the
        // change.
        session.setAccessToken(getProvider().getKeyChain().getString("access_token"));
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public void setWebSocketURL(String wsURL) {
        // Changes only the event receiver's URL; getWebSocketURL still returns the one chosen in
        // the constructor.
        getEventReceiver().setWebSocketURL(wsURL);
    }

    public String getWebSocketURL() {
        return webSocketURL;
    }

    public void setAPIURL(String apiURL) {
        // Changes the base URL only; the token host set in the constructor stays.
        getProvider().getHttpClient().setBaseURL(apiURL);
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public RoomManager getRoomManager() {
        return roomManager;
    }

    public LocalUserManager getLocalUserManager() {
        return localUserManager;
    }

    public StickerManager getStickerManager() {
        return stickerManager;
    }

    public RemoteAudioPlayer getRemoteAudioPlayer() {
        return remoteAudioPlayer;
    }

    public RemoteAudioPlayerItemFactory getRemoteAudioPlayerItemFactory() {
        return remoteAudioPlayerItemFactory;
    }

    public NetworkReachability getNetworkReachability() {
        return provider.getNetworkReachability();
    }

    @Override
    public void onSessionUpdate(Session newSession) {
        // Copies the token instead of replacing the session, since the HTTP client and event
        // receiver keep this same object.
        this.session.setAccessToken(newSession.getAccessToken());
    }

    /**
     * Only ALPHA changes the endpoints; the constructor treats every other value as production.
     */
    public enum ProductFlavors {
        ALPHA, PRODUCTION
    }
}
