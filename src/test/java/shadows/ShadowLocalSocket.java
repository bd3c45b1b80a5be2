package shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * LocalSocket for Robolectric, whose native socket answers "socket not created": connects to a filesystem socket
 * through the JDK's Unix-domain sockets. The JDK can't pass descriptors, so those set for sending go ahead of the
 * next write as a line "FD <n>" each (what the net.android.tunneling.System stand-in reads), then the payload.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /**
     * Null until connect; getOutputStream throws before then, and close does nothing.
     */
    private SocketChannel channel;
    private FileDescriptor[] fds;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // toRealPath: a socket bound elsewhere because its path is too long is linked from the path
        channel = SocketChannel.open(UnixDomainSocketAddress.of(Path.of(endpoint.getName()).toRealPath()));
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        this.fds = fds;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (channel == null) throw new IOException("socket not connected");
        return new FilterOutputStream(Channels.newOutputStream(channel)) {
            // Only write(int) is overridden: FilterOutputStream's array writes go through it one
            // byte at a time, so every byte passes here.
            @Override
            public void write(int b) throws IOException {
                StringBuilder marker = new StringBuilder();
                // With no descriptors set, only the payload byte goes out.
                for (FileDescriptor fd : fds == null ? new FileDescriptor[0] : fds) {
                    // The descriptor's private int "fd" is read by reflection, so descriptor 42
                    // gives the line "FD 42".
                    marker.append("FD ").append((int) ReflectionHelpers.getField(fd, "fd")).append('\n');
                }
                // ISO-8859-1 turns each char 0–255 into that same single byte, so 0xE9 stays one
                // byte (UTF-8 would make it two).
                out.write((marker.toString() + (char) b).getBytes(StandardCharsets.ISO_8859_1));
                // Cleared after the first byte, so the markers go only ahead of the first write
                // after setFileDescriptorsForSend.
                fds = null;
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
    }
}
