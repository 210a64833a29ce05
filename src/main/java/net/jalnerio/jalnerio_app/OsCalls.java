/*
 * Sends a datagram on a raw socket descriptor and reports every failure as ErrnoException.
 */
package net.jalnerio.jalnerio_app;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * Socket calls on raw descriptors.
 */
final class OsCalls {
    private OsCalls() {
    }

    static int sendTo(FileDescriptor fd, byte[] packet, int length, InetSocketAddress target) throws ErrnoException {
        try {
            // Sends length bytes from offset 0 with no flags and returns the count sent; a
            // SocketException becomes EIO, so callers handle a single exception type.
            return Os.sendto(fd, packet, 0, length, 0, target.getAddress(), target.getPort());
        } catch (SocketException e) {
            throw new ErrnoException("sendto", OsConstants.EIO);
        }
    }
}
