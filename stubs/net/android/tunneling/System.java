// Stand-in for the app's tunnelling JNI library (net.android.tunneling.System: exec, sendfd), whose native code
// starts the bundled daemons (stunnel, ss-local, ss-tunnel, ssr, pdnsd, tun2socks) and runs shell commands.
// It runs nothing on this machine (the kill / pkill / rm commands are meant for the phone app's own sandbox and
// would reach other processes here): it keeps each command in `commands` and answers -1, as a phone does when a
// daemon does not start. The tun2socks command is the exception: it stands in for tun2socks itself, listening on
// the --sock-path it is given and taking the descriptor the app hands over (kept in `receivedFds`; the JDK can't
// pass descriptors, so the Robolectric LocalSocket shadow sends each as a line "FD <n>" ahead of the payload).
// A socket path longer than a Unix-domain address allows (test data directories are deep) is bound in a short
// temporary directory and linked from the path given.
package net.android.tunneling;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class System {
    public static final List<String> commands = new CopyOnWriteArrayList<>();
    public static final List<Integer> receivedFds = new CopyOnWriteArrayList<>();
    private static final Pattern TUN2SOCKS = Pattern.compile("/libtun2socks\\.so .*--sock-path (\\S+)");
    private static ServerSocketChannel tun2socks;

    public static int exec(String command) {
        commands.add(command.trim());
        Matcher m = TUN2SOCKS.matcher(command);
        if (m.find()) {
            listen(Path.of(m.group(1)));
        } else if (command.startsWith("pkill -9 tun2socks")) {
            close();
        }
        return -1;
    }

    /** The phone's fd-passing helper; there is none here. */
    public static int sendfd(int fd, String path) {
        return -1;
    }

    private static synchronized void listen(Path path) {
        close();
        try {
            ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            if (path.toString().length() < 100) {
                server.bind(UnixDomainSocketAddress.of(path));
            } else {
                Path bound = Files.createTempDirectory("tun2socks").resolve("sock");
                server.bind(UnixDomainSocketAddress.of(bound));
                Files.createSymbolicLink(path, bound);
            }
            tun2socks = server;
            Thread thread = new Thread(() -> accept(server), "tun2socks stand-in");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void accept(ServerSocketChannel server) {
        while (server.isOpen()) {
            try (SocketChannel client = server.accept();
                 BufferedReader in = new BufferedReader(Channels.newReader(client, "US-ASCII"))) {
                String line = in.readLine();
                if (line != null && line.startsWith("FD ") && in.read() != -1) {
                    receivedFds.add(Integer.valueOf(line.substring(3)));
                }
            } catch (IOException | NumberFormatException e) {
                // closed by pkill, or a client that sent no descriptor
            }
        }
    }

    private static synchronized void close() {
        try {
            if (tun2socks != null) tun2socks.close();
        } catch (IOException ignored) {
        }
        tun2socks = null;
    }
}
