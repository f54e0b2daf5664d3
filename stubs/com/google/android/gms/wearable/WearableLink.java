// Part of the stand-in for Google Play services' wearable data layer (not served by Maven); no class of that
// name exists in the real library. It stands for the device connection that Play services keeps between a
// phone and its watch: here a loopback TCP link between two processes (the phone app and the watch app, each
// under Robolectric), on the port given by the system property "wearable.port" (default 47474).
//
// - open(context) joins the link for this process's app: it connects to the port, or, when nobody listens
//   there, listens on it itself and waits for the other process. The host opens it when the process starts
//   (the real connection does not wait for the app); GoogleApiClient.connect() opens it too if needed.
// - The connected nodes are the other process while its end is up, else none. A node's id is the system
//   property "wearable.node", by default the class name of its app's Application.
// - A message or data item sent goes to the other process: to its app's listener service (the service declared
//   with the BIND_LISTENER action; started if not running; called on the service's own background thread)
//   and to the listeners added with MessageApi/DataApi.addListener (called on the main thread).
// - Assets travel with their data item as bytes; getFdForAsset reads them back on the receiving side.
// - Every put data item reaches the other side as a TYPE_CHANGED event (no store of items, no delete);
//   PendingResult.await() may be called on any thread.
//
// Wire format (java.io.DataOutputStream, big-endian), so that a test can stand in for the other process:
//   greeting, both ends at once:  int 0x57454152, UTF node id
//   message:                      int 1, UTF path, bytes data
//   data item:                    int 2, UTF path, bytes data, int n, n x (UTF asset key, bytes asset)
//   where "bytes" is an int length (-1 = null) and then that many bytes.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class WearableLink {
    public static final String PORT_PROPERTY = "wearable.port";
    public static final int DEFAULT_PORT = 47474;
    public static final String NODE_PROPERTY = "wearable.node";

    private static final String TAG = "WearableLink";
    private static final int MAGIC = 0x57454152; // "WEAR"
    private static final int MESSAGE = 1;
    private static final int DATA = 2;

    static final Apis APIS = new Apis();

    private static WearableLink current;
    // Running listener services of this process, by class name (both maps guarded by services).
    private static final Map<String, WearableListenerService> services = new HashMap<>();
    private static final Map<String, List<ServiceCall>> pendingCalls = new HashMap<>();

    private final Context app;
    private final String localId;
    private final int port;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CountDownLatch settled = new CountDownLatch(1);
    private final List<MessageApi.MessageListener> messageListeners = new CopyOnWriteArrayList<>();
    private final List<DataApi.DataListener> dataListeners = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> assets = new ConcurrentHashMap<>();
    private volatile boolean closed;
    private volatile ServerSocket server;
    private volatile Peer peer;
    private String serviceName;
    private boolean serviceNameResolved;

    private static final class Peer implements Node {
        final String id;
        final Socket socket;
        final DataOutputStream out;

        Peer(String id, Socket socket, DataOutputStream out) {
            this.id = id;
            this.socket = socket;
            this.out = out;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return "Node{" + id + "}";
        }
    }

    private interface ServiceCall {
        void call(WearableListenerService service);
    }

    /**
     * Joins the link for the app of this process (once per Application; a new Application, as in a new
     * Robolectric test, gets a new end). Returns once the other process answered, or once this end listens.
     */
    public static boolean open(Context context) {
        WearableLink link;
        synchronized (WearableLink.class) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (current != null && current.app == app && !current.closed) {
                link = current;
            } else {
                if (current != null) {
                    current.close();
                }
                synchronized (services) {
                    // Services of an earlier Application (an earlier Robolectric test) are gone with it.
                    for (java.util.Iterator<WearableListenerService> it = services.values().iterator(); it.hasNext(); ) {
                        if (it.next().getApplicationContext() != app) {
                            it.remove();
                        }
                    }
                    pendingCalls.clear();
                }
                current = link = new WearableLink(app);
                link.start();
            }
        }
        try {
            link.settled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /** Leaves the link (the other process then sees no node). */
    public static void close(Context context) {
        synchronized (WearableLink.class) {
            if (current != null) {
                current.close();
                current = null;
            }
        }
    }

    static synchronized WearableLink current() {
        return current;
    }

    private WearableLink(Context app) {
        this.app = app;
        // Both apps have the same package name (the data layer links only such apps): the node id names the
        // app's Application class unless the property wearable.node gives one.
        this.localId = System.getProperty(NODE_PROPERTY, app.getClass().getName());
        this.port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    private void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "WearableLink-" + localId);
        thread.setDaemon(true);
        thread.start();
    }

    private void close() {
        closed = true;
        closeQuietly(server);
        Peer p = peer;
        if (p != null) {
            closeQuietly(p.socket);
        }
        settled.countDown();
    }

    // ---- the connection --------------------------------------------------------------------------------

    private void loop() {
        while (!closed) {
            Socket socket = null;
            try {
                if (server == null) {
                    socket = tryConnect();
                    if (socket == null) {
                        server = tryListen();
                    }
                }
                if (socket == null && server != null) {
                    // Listening and nobody is there yet: there is no node.
                    settled.countDown();
                    socket = server.accept();
                }
                if (socket != null) {
                    serve(socket);
                } else {
                    Thread.sleep(100); // the port was taken between connect and listen: try again
                }
            } catch (IOException e) {
                if (!closed) {
                    Log.w(TAG, "link: " + e);
                }
            } catch (InterruptedException e) {
                return;
            } finally {
                closeQuietly(socket);
            }
        }
    }

    private Socket tryConnect() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
            return socket;
        } catch (IOException e) {
            closeQuietly(socket);
            return null;
        }
    }

    private ServerSocket tryListen() {
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1);
            return s;
        } catch (IOException e) {
            return null;
        }
    }

    private void serve(Socket socket) throws IOException {
        socket.setTcpNoDelay(true);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out.writeInt(MAGIC);
        out.writeUTF(localId);
        out.flush();
        socket.setSoTimeout(5000);
        if (in.readInt() != MAGIC) {
            throw new IOException("not a wearable link on port " + port);
        }
        String peerId = in.readUTF();
        socket.setSoTimeout(0);
        final Peer p = new Peer(peerId, socket, out);
        peer = p;
        settled.countDown();
        Log.i(TAG, localId + " connected to " + peerId + " on port " + port);
        toService(new ServiceCall() {
            @Override
            public void call(WearableListenerService service) {
                service.onPeerConnected(p);
            }
        }, false);
        try {
            while (!closed) {
                int type;
                try {
                    type = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                if (type == MESSAGE) {
                    String path = in.readUTF();
                    byte[] data = readBytes(in);
                    received(new Message(path, data));
                } else if (type == DATA) {
                    String path = in.readUTF();
                    byte[] data = readBytes(in);
                    int count = in.readInt();
                    Map<String, DataItemAsset> itemAssets = new LinkedHashMap<>();
                    for (int i = 0; i < count; i++) {
                        String key = in.readUTF();
                        byte[] bytes = readBytes(in);
                        String id = digest(bytes);
                        assets.put(id, bytes);
                        itemAssets.put(key, new AssetRef(id));
                    }
                    Uri uri = new Uri.Builder().scheme("wear").authority(peerId).path(path).build();
                    received(new Event(new Item(uri, data, itemAssets)));
                } else {
                    throw new IOException("unknown frame " + type);
                }
            }
        } finally {
            peer = null;
            Log.i(TAG, localId + " lost " + peerId);
            toService(new ServiceCall() {
                @Override
                public void call(WearableListenerService service) {
                    service.onPeerDisconnected(p);
                }
            }, false);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        if (bytes == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    /** Writes one frame to the peer; false when there is none or the write failed. */
    private boolean send(String nodeId, int type, String path, byte[] data, Map<String, Asset> frameAssets) {
        Peer p = peer;
        if (p == null || (nodeId != null && !nodeId.equals(p.id))) {
            return false;
        }
        try {
            synchronized (p.out) {
                p.out.writeInt(type);
                p.out.writeUTF(path);
                writeBytes(p.out, data);
                if (type == DATA) {
                    p.out.writeInt(frameAssets.size());
                    for (Map.Entry<String, Asset> e : frameAssets.entrySet()) {
                        p.out.writeUTF(e.getKey());
                        writeBytes(p.out, e.getValue().getData());
                    }
                }
                p.out.flush();
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "send " + path + ": " + e);
            closeQuietly(p.socket);
            return false;
        }
    }

    // ---- delivery ----------------------------------------------------------------------------------------

    private void received(final Message message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (MessageApi.MessageListener l : messageListeners) {
                    l.onMessageReceived(message);
                }
            }
        });
        toService(new ServiceCall() {
            @Override
            public void call(WearableListenerService service) {
                service.onMessageReceived(message);
            }
        }, true);
    }

    private void received(final Event event) {
        main.post(new Runnable() {
            @Override
            public void run() {
                for (DataApi.DataListener l : dataListeners) {
                    l.onDataChanged(new DataEventBuffer(Collections.<DataEvent>singletonList(event)));
                }
            }
        });
        toService(new ServiceCall() {
            @Override
            public void call(WearableListenerService service) {
                service.onDataChanged(new DataEventBuffer(Collections.<DataEvent>singletonList(event)));
            }
        }, true);
    }

    /** Hands a call to the app's listener service on its thread; start = start the service if not running. */
    private void toService(final ServiceCall call, final boolean start) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (closed || current() != WearableLink.this) {
                    return;
                }
                String name = listenerServiceName();
                if (name == null) {
                    return;
                }
                final WearableListenerService service;
                boolean mustStart = false;
                synchronized (services) {
                    service = services.get(name);
                    if (service == null && start) {
                        List<ServiceCall> pending = pendingCalls.get(name);
                        if (pending == null) {
                            pending = new ArrayList<>();
                            pendingCalls.put(name, pending);
                            mustStart = true;
                        }
                        // Handed over when the service's onCreate registers it.
                        pending.add(call);
                    }
                }
                if (service != null) {
                    service.post(new Runnable() {
                        @Override
                        public void run() {
                            call.call(service);
                        }
                    });
                } else if (mustStart) {
                    startService(name);
                }
            }
        });
    }

    private String listenerServiceName() {
        if (!serviceNameResolved) {
            serviceNameResolved = true;
            Intent intent = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
            if (found != null && !found.isEmpty()) {
                serviceName = found.get(0).serviceInfo.name;
            } else {
                Log.w(TAG, app.getPackageName() + " declares no service with " + intent.getAction());
            }
        }
        return serviceName;
    }

    private void startService(String name) {
        Intent intent = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setClassName(app, name);
        try {
            // Under Robolectric (the host here) a started service is only recorded, so the stand-in creates it
            // as the system would: through Robolectric's service controller.
            Class<?> robolectric = Class.forName("org.robolectric.Robolectric");
            Method build = robolectric.getMethod("buildService", Class.class, Intent.class);
            Object controller = build.invoke(null, Class.forName(name, true, app.getClassLoader()), intent);
            controller.getClass().getMethod("create").invoke(controller);
        } catch (ClassNotFoundException e) {
            app.startService(intent);
        } catch (Exception e) {
            throw new RuntimeException("cannot start " + name, e);
        }
    }

    static void serviceCreated(WearableListenerService service) {
        String name = service.getClass().getName();
        List<ServiceCall> pending;
        synchronized (services) {
            services.put(name, service);
            pending = pendingCalls.remove(name);
        }
        if (pending != null) {
            for (final ServiceCall call : pending) {
                final WearableListenerService s = service;
                service.post(new Runnable() {
                    @Override
                    public void run() {
                        call.call(s);
                    }
                });
            }
        }
    }

    static void serviceDestroyed(WearableListenerService service) {
        String name = service.getClass().getName();
        synchronized (services) {
            if (services.get(name) == service) {
                services.remove(name);
            }
        }
    }

    private static String digest(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    // ---- the received objects ----------------------------------------------------------------------------

    private static final class Message implements MessageEvent {
        private final String path;
        private final byte[] data;

        Message(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }
    }

    private static final class AssetRef implements DataItemAsset {
        private final String id;

        AssetRef(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }
    }

    private static final class Item implements DataItem {
        private final Uri uri;
        private final byte[] data;
        private final Map<String, DataItemAsset> itemAssets;

        Item(Uri uri, byte[] data, Map<String, DataItemAsset> itemAssets) {
            this.uri = uri;
            this.data = data;
            this.itemAssets = Collections.unmodifiableMap(itemAssets);
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public Map<String, DataItemAsset> getAssets() {
            return itemAssets;
        }
    }

    private static final class Event implements DataEvent {
        private final DataItem item;

        Event(DataItem item) {
            this.item = item;
        }

        @Override
        public int getType() {
            return TYPE_CHANGED;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }
    }

    // ---- the APIs ----------------------------------------------------------------------------------------

    static final class Apis implements MessageApi, DataApi, NodeApi {

        private static WearableLink link(GoogleApiClient client) {
            WearableLink link = current();
            if (link == null && client != null && client.getContext() != null) {
                open(client.getContext());
                link = current();
            }
            return link;
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
                                                            byte[] data) {
            WearableLink link = link(client);
            final boolean sent = link != null && link.send(nodeId, MESSAGE, path, data, null);
            return PendingResult.<SendMessageResult>of(new SendMessageResult() {
                @Override
                public int getRequestId() {
                    return sent ? 1 : -1;
                }
            });
        }

        @Override
        public void addListener(GoogleApiClient client, MessageListener listener) {
            WearableLink link = link(client);
            if (link != null && !link.messageListeners.contains(listener)) {
                link.messageListeners.add(listener);
            }
        }

        @Override
        public void removeListener(GoogleApiClient client, MessageListener listener) {
            WearableLink link = current();
            if (link != null) {
                link.messageListeners.remove(listener);
            }
        }

        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            WearableLink link = link(client);
            final DataItem item;
            if (link != null && link.send(null, DATA, request.getPath(), request.getData(), request.getAssets())) {
                Map<String, DataItemAsset> refs = new LinkedHashMap<>();
                for (Map.Entry<String, Asset> e : request.getAssets().entrySet()) {
                    refs.put(e.getKey(), new AssetRef(digest(e.getValue().getData())));
                }
                Uri uri = new Uri.Builder().scheme("wear").authority(link.localId).path(request.getPath()).build();
                item = new Item(uri, request.getData(), refs);
            } else {
                item = null;
            }
            return PendingResult.<DataItemResult>of(new DataItemResult() {
                @Override
                public DataItem getDataItem() {
                    return item;
                }
            });
        }

        @Override
        public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, DataItemAsset asset) {
            WearableLink link = link(client);
            final byte[] bytes = link == null || asset == null ? null : link.assets.get(asset.getId());
            return PendingResult.<GetFdForAssetResult>of(new GetFdForAssetResult() {
                @Override
                public InputStream getInputStream() {
                    return bytes == null ? null : new ByteArrayInputStream(bytes);
                }
            });
        }

        @Override
        public void addListener(GoogleApiClient client, DataListener listener) {
            WearableLink link = link(client);
            if (link != null && !link.dataListeners.contains(listener)) {
                link.dataListeners.add(listener);
            }
        }

        @Override
        public void removeListener(GoogleApiClient client, DataListener listener) {
            WearableLink link = current();
            if (link != null) {
                link.dataListeners.remove(listener);
            }
        }

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            WearableLink link = link(client);
            Peer p = link == null ? null : link.peer;
            final List<Node> nodes = p == null ? Collections.<Node>emptyList() : Collections.<Node>singletonList(p);
            return PendingResult.<GetConnectedNodesResult>of(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }
            });
        }
    }
}
