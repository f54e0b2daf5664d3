package de.allara.dipit.watch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.wearable.WearableLink;

import org.apache.commons.lang3.SerializationUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The other node of the wearable link, played by a test over a plain socket in WearableLink's wire format
 * (see its top comment). It listens on a free port and sets wearable.port to it: the app under test connects.
 */
public class Peer implements AutoCloseable {

    /** A message (assets null) or a data item from the app. */
    public static final class Frame {
        public String path;
        public Object body;
        public Map<String, byte[]> assets;
    }

    private final ServerSocket server;
    private final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    private volatile DataOutputStream out;

    public Peer(String nodeId) throws IOException {
        this(nodeId, new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), null);
        System.setProperty(WearableLink.PORT_PROPERTY, String.valueOf(server.getLocalPort()));
    }

    /** Comes later: connects to the app's end, which listens on that port. */
    public Peer(String nodeId, int port) throws IOException {
        this(nodeId, null, new java.net.Socket(InetAddress.getLoopbackAddress(), port));
    }

    private Peer(String nodeId, ServerSocket server, java.net.Socket connected) {
        this.server = server;
        Thread reader = new Thread(() -> {
            try (java.net.Socket socket = connected != null ? connected : server.accept()) {
                out = new DataOutputStream(socket.getOutputStream());
                synchronized (this) {
                    out.writeInt(0x57454152);
                    out.writeUTF(nodeId);
                }
                DataInputStream in = new DataInputStream(socket.getInputStream());
                in.readInt();
                in.readUTF();
                for (int type; (type = in.readInt()) > 0; frames.add(frame(type, in))) ;
            } catch (IOException e) {
                // gone
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private static Frame frame(int type, DataInputStream in) throws IOException {
        Frame f = new Frame();
        f.path = in.readUTF();
        f.body = SerializationUtils.deserialize(bytes(in));
        if (type == 2) {
            f.assets = new HashMap<>();
            for (int n = in.readInt(); n > 0; n--) f.assets.put(in.readUTF(), bytes(in));
        }
        return f;
    }

    private static byte[] bytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    /** Sends a message; with an asset, a data item carrying it. */
    public synchronized void send(String path, Serializable body, String assetKey, byte[] asset) throws IOException {
        byte[] data = SerializationUtils.serialize(body);
        out.writeInt(asset == null ? 1 : 2);
        out.writeUTF(path);
        out.writeInt(data.length);
        out.write(data);
        if (asset != null) {
            out.writeInt(1);
            out.writeUTF(assetKey);
            out.writeInt(asset.length);
            out.write(asset);
        }
        out.flush();
    }

    /** The next frame on that path, while the main looper runs; null after 15 s. */
    public Frame next(String path) throws InterruptedException {
        for (int i = 0; i < 400; i++, loop()) {
            for (Frame f; (f = frames.poll()) != null; ) {
                if (f.path.equals(path)) return f;
            }
        }
        return null;
    }

    /** 20 ms of the main looper, whose clock moves as real time does. */
    public static void loop() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    /**
     * Closes the app's link; both apps' communicators keep their first connection answer, so a
     * test starts without them.
     */
    public static void forget(android.app.Application app) throws ReflectiveOperationException {
        WearableLink.close(app);
        for (Class<?> c : new Class<?>[]{de.allara.dipit.watch.data.WearableCommunicator.class,
                de.allara.dipit.data.WearableCommunicator.class}) {
            Field f = c.getDeclaredField("communicator");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Override
    public void close() throws IOException {
        System.clearProperty(WearableLink.PORT_PROPERTY);
        if (server != null) server.close();
        if (out != null) out.close();
    }
}
