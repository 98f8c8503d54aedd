/*
 * Wraps one TCP connection to a host and port given as strings, exchanging big-endian primitives,
 * modified UTF-8 strings, little-endian doubles and raw byte arrays, and reports each outcome as a
 * RET code rather than an exception. connectWithTimeout must run first, because it creates the
 * socket and the buffered data streams that every read and write uses. disconnect closes those and
 * sets them to null. Reads wait at most the timeout given at connect and map
 * SocketTimeoutException to TIMEOUT. The plain typed writes flush at once, while the Buffered
 * variants, writeBuffered and writeJAVADoubleBufferedReversed leave bytes in a 1024-byte buffer
 * until sendBuffer or the next flushing write.
 */
package fr.norroto.library.networking.communication;

import fr.norroto.library.error.Error.RET;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SocketStream {
    /**
	 * ***********************************************************************************************************************************************
	 * PRIVATE
	 * ********************************************************************************************************************************************
	 */
    private final int CONNECTION_TIMEOUT = 60000;
    /**
     * connectNonBlocking still blocks; this value bounds both the connect wait and, as the socket
     * timeout, every later read.
     */
    private final int CONNECTION_TIMEOUT_NON_BLOCKING = 5000;
    private final int RX_TIMEOUT = 60000;

    private String m_Host;
    /**
     * Kept as text and parsed on each connect; a non-numeric port raises NumberFormatException, an
     * IllegalArgumentException, so connect returns ERROR.
     */
    private String m_Port;

    private Socket m_Socket;
    private InputStream m_InputStream;
    private DataInputStream m_DataInputStream;
    private OutputStream m_OutputStream;
    private static final int INPUT_STREAM_BUFFER_SIZE = 4096;
    private static final int OUTPUT_STREAM_BUFFER_SIZE = 1024;
    private DataOutputStream m_DataOutputStream;

    /**
     * Set by a Buffered variant just before it delegates; the typed write skips its flush when the
     * flag is true and then resets it to false, even on error, so it affects one call only.
     */
    private boolean m_f_WriteBuffered;

    /**
     * Textual IP of the peer, filled only after a successful connect; null before that.
     */
    private String m_HostResolved;

    /**
	 * ***********************************************************************************************************************************************
	 * PUBLIC
	 * ********************************************************************************************************************************************
	 */

    public SocketStream(String host, String port) {
        // Nothing is opened here; the streams stay null until a connect call.
        m_Host = host;
        m_Port = port;
        m_f_WriteBuffered = false;
    }

    public RET connect() {
        return connectWithTimeout(CONNECTION_TIMEOUT);
    }

    public RET connectNonBlocking() {
        return connectWithTimeout(CONNECTION_TIMEOUT_NON_BLOCKING);
    }

    public RET connectWithTimeout(int timeout) {
        RET ret = RET.OK;

        try {
            // An out-of-range port such as 70000 throws IllegalArgumentException here. An
            // unresolved host makes connect throw UnknownHostException, an IOException; either way
            // the result is ERROR.
            InetSocketAddress servaddr = new InetSocketAddress(m_Host, Integer.parseInt(m_Port));
            m_Socket = new Socket();
            // false keeps Nagle's algorithm on, so the OS may merge small flushed writes.
            m_Socket.setTcpNoDelay(false);
            // The connect timeout also becomes SO_TIMEOUT: with connect() each later blocking read
            // waits up to 60000 ms before failing with TIMEOUT.
            m_Socket.setSoTimeout(timeout);
            m_Socket.connect(servaddr, timeout);

            m_HostResolved = m_Socket.getInetAddress().getHostAddress();

            m_InputStream = m_Socket.getInputStream();
            m_DataInputStream = new DataInputStream(new BufferedInputStream(m_InputStream, INPUT_STREAM_BUFFER_SIZE));

            m_OutputStream = m_Socket.getOutputStream();
            m_DataOutputStream = new DataOutputStream(new BufferedOutputStream(m_OutputStream, OUTPUT_STREAM_BUFFER_SIZE));

        } catch (SecurityException | IllegalArgumentException | IOException  e) {
            ret = RET.ERROR;
        }
        // Also turns a socket left unconnected or half shut into ERROR. When m_Socket is still
        // null here, parsing failed before the socket existed and the catch has already set ERROR.
        if ((m_Socket != null) && (!m_Socket.isConnected() || m_Socket.isInputShutdown() || m_Socket.isOutputShutdown())) {
            ret = RET.ERROR;
        }
        return ret;
    }

    /**
     * Closes input, output, then socket, recording any failure without stopping the later steps.
     * Nulling the fields makes a second call return OK and isConnected false. The data streams are
     * dropped without a flush, so bytes queued by buffered writes are not sent; call sendBuffer
     * first.
     */
    public RET disconnect() {
        RET ret = RET.OK;

        // Close reader/writer.
        if (m_InputStream != null) {
            try {
                m_InputStream.close();
            } catch (IOException e) {
                ret = RET.ERROR;
            }
            m_InputStream = null;
        }

        // Close reader/writer.
        m_DataInputStream = null;

        if (m_OutputStream != null) {
            try {
                m_OutputStream.close();
            } catch (IOException e) {
                ret = RET.ERROR;
            }
            m_OutputStream = null;
        }

        // Close reader/writer.
        m_DataOutputStream = null;

        // Close socket.
        if (m_Socket != null) {
            try {
                m_Socket.close();
            } catch (IOException e) {
                ret = RET.ERROR;
            }
            m_Socket = null;
        }
        return ret; // This will return ERROR if one of the three operations failed.
    }

    //
    // JAVA-specific read primitives implementation
    //
    public RET readJAVAByte(byte[] value) {
        RET ret = RET.OK;
        try {
            // value is an out-parameter: only element 0 is written, and it is left untouched when
            // the read fails.
            value[0] = m_DataInputStream.readByte();
        } catch (IOException e) {
            // Exact class match: EOFException at end of stream gives ERROR, not CONNECTION_CLOSED.
            if (e.getClass() == SocketTimeoutException.class)
                ret = RET.TIMEOUT;
            else
                ret = RET.ERROR;
        }
        return ret;
    }

    public RET readJAVABool(boolean[] value) {
        RET ret = RET.OK;
        try {
            value[0] = m_DataInputStream.readBoolean();
        } catch (IOException e) {
            if (e.getClass() == SocketTimeoutException.class)
                ret = RET.TIMEOUT;
            else
                ret = RET.ERROR;
        }
        return ret;
    }

    public RET readJAVAWord(short[] value) {
        RET ret = RET.OK;
        try {
            // Reads two bytes as a signed big-endian short.
            value[0] = m_DataInputStream.readShort();
        } catch (IOException e) {
            if (e.getClass() == SocketTimeoutException.class)
                ret = RET.TIMEOUT;
            else
                ret = RET.ERROR;
        }
        return ret;
    }

    public RET readJAVAInt(int[] value) {
        RET ret = RET.OK;
        try {
            value[0] = m_DataInputStream.readInt();
        } catch (IOException e) {
            if (e.getClass() == SocketTimeoutException.class)
                ret = RET.TIMEOUT;
            else
                ret = RET.ERROR;
        }
        return ret;
    }

    public RET readJAVALong(long[] value) {
        RET ret = RET.OK;
        try {
            value[0] = m_DataInputStream.readLong();
        } catch (IOException e) {
            if (e.getClass() == SocketTimeoutException.class)
                ret = RET.TIMEOUT;
            else
                ret = RET.ERROR;
        }
        return ret;
    }

    public RET readJAVADoubleReversed(double[] value) {
        RET ret = RET.OK;
        try {
            // Bytes arrive least significant first.
            byte[] bytes = new byte[8];
            // The first byte received lands in bytes[7], which turns the little-endian wire order
            // into the big-endian order ByteBuffer uses by default. Example: 00 00 00 00 00 00 F0
            // 3F becomes 3F F0 00 00 00 00 00 00, which is 1.0.
            for (int i = 7; i >= 0; i--) bytes[i] = m_DataInputStream.readByte();
            
            value[0] = ByteBuffer.wrap(bytes).getDouble();
        } catch (IOException e) {
            if (e.getClass() == SocketTimeoutException.class)
                ret = RET.TIMEOUT;
            else
                ret = RET.ERROR;
        }
        return ret;
    }

    public RET readJAVAString(String[] value) {
        RET ret = RET.OK;
        try {
            // readUTF takes a two-byte length, then modified UTF-8; malformed data throws
            // UTFDataFormatException, an IOException, so the result is ERROR.
            value[0] = m_DataInputStream.readUTF();
        } catch (IOException e) {
            if (e.getClass() == SocketTimeoutException.class)
                ret = RET.TIMEOUT;
            else
                ret = RET.ERROR;
        }
        return ret;
    }

    //
    // Generic read primitives implementation
    //
    public RET read(byte[] data, int[] count) {
        RET ret = RET.OK;

        try {
            // Returns up to data.length bytes, possibly fewer, and returns 0 for an empty array.
            count[0] = m_DataInputStream.read(data);
        } catch (IOException ex) {
            if (ex.getClass() == SocketTimeoutException.class)
                ret = RET.TIMEOUT;
            else
                ret = RET.ERROR;
        }

        // A count of -1 means end of stream: report the connection as closed to the caller.
        if (count[0] == -1) {
            // This check also runs after an exception, when count[0] still holds whatever the
            // caller put there.
            ret = RET.CONNECTION_CLOSED;
        }

        return ret;
    }

    public RET readFully(byte[] data) {
        RET ret = RET.OK;

        try {
            // Blocks until the whole array is filled. Reaching end of stream partway throws
            // EOFException, giving ERROR, and leaves the bytes already read in data.
            m_DataInputStream.readFully(data);
        } catch (IOException ex) {
            if (ex.getClass() == SocketTimeoutException.class)
                ret = RET.TIMEOUT;
            else
                ret = RET.ERROR;
        }

        return ret;
    }

    //
    // JAVA-specific write primitives
    //
    public RET writeJAVAByte(byte value) {
        RET ret = RET.OK;
        try {
            m_DataOutputStream.writeByte(value);
            // The flush sends this value together with everything queued by earlier buffered
            // writes.
            if (!m_f_WriteBuffered) m_DataOutputStream.flush();
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        m_f_WriteBuffered = false;
        return ret;
    }

    public RET writeJAVAByteBuffered(byte value) {
        // Example: writeJAVAIntBuffered(1), writeJAVAIntBuffered(2), then sendBuffer sends all
        // eight bytes in one flush.
        m_f_WriteBuffered = true;
        return writeJAVAByte(value);
    }

    public RET writeJAVABool(boolean value) {
        RET ret = RET.OK;
        try {
            m_DataOutputStream.writeBoolean(value);
            if (!m_f_WriteBuffered) m_DataOutputStream.flush();
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        m_f_WriteBuffered = false;
        return ret;
    }

    public RET writeJAVABoolBuffered(boolean value) {
        m_f_WriteBuffered = true;
        return writeJAVABool(value);
    }

    public RET writeJAVAWord(short value) {
        RET ret = RET.OK;
        try {
            m_DataOutputStream.writeShort(value);
            if (!m_f_WriteBuffered) m_DataOutputStream.flush();
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        m_f_WriteBuffered = false;
        return ret;
    }

    public RET writeJAVAWordBuffered(short value) {
        m_f_WriteBuffered = true;
        return writeJAVAWord(value);
    }

    public RET writeJAVAString(String value) {
        RET ret = RET.OK;
        try {
            // writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes,
            // so the result is ERROR.
            m_DataOutputStream.writeUTF(value);
            if (!m_f_WriteBuffered) m_DataOutputStream.flush();
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        m_f_WriteBuffered = false;
        return ret;
    }

    public RET writeJAVAStringBuffered(String value) {
        m_f_WriteBuffered = true;
        return writeJAVAString(value);
    }

    public RET writeJAVAInt(int value) {
        RET ret = RET.OK;
        try {
            m_DataOutputStream.writeInt(value);
            if (!m_f_WriteBuffered) m_DataOutputStream.flush();
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        m_f_WriteBuffered = false;
        return ret;
    }

    public RET writeJAVAIntBuffered(int value) {
        m_f_WriteBuffered = true;
        return writeJAVAInt(value);
    }

    public RET writeJAVALong(long value) {
        RET ret = RET.OK;
        try {
            m_DataOutputStream.writeLong(value);
            if (!m_f_WriteBuffered) m_DataOutputStream.flush();
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        m_f_WriteBuffered = false;
        return ret;
    }

    public RET writeJAVALongBuffered(long value) {
        m_f_WriteBuffered = true;
        return writeJAVALong(value);
    }

    public RET writeJAVADoubleBufferedReversed(double value) {
        RET ret = RET.OK;
        try {
            // Bytes go out least significant first, as readJAVADoubleReversed reads them. The flag
            // is not involved and nothing is flushed; the bytes wait for sendBuffer or the next
            // unbuffered write.
            byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array();
            
            m_DataOutputStream.write(bytes);
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        return ret;
    }

    //
    // Generic write primitives
    //
    public RET writeBuffered(byte[] buffer) {
        RET ret = RET.OK;
        try {
            // Goes into the same buffer as the typed writes, so it stays in order with them;
            // nothing is sent until a flush.
            m_DataOutputStream.write(buffer);
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        return ret;
    }

    public RET sendBuffer() {
        RET ret = RET.OK;
        try {
            // Pushes every queued byte onto the socket; it is the only flush for writeBuffered and
            // writeJAVADoubleBufferedReversed.
            m_DataOutputStream.flush();
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        return ret;
    }

    public RET flushReadQueue() {
        RET ret = RET.OK;
        try {
            // Skips what is available: the bytes already pulled into the 4096-byte
            // BufferedInputStream behind m_DataInputStream, then those waiting on the raw stream.
            m_DataInputStream.skipBytes(m_DataInputStream.available()); // On skippe tout !
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        return ret;
    }

    public RET write(byte[] data) {
        RET ret = RET.OK;
        try {
            // Writes to the raw socket stream and bypasses the DataOutputStream buffer, so bytes
            // queued and not yet flushed go out after these; call sendBuffer first to keep them in
            // order.
            m_OutputStream.write(data);
        } catch (IOException e) {
            ret = RET.ERROR;
        }
        return ret;
    }

    //
    // Miscellaneous
    //
    public boolean isConnected() {
        boolean is_connected = false;
        if (m_Socket != null) {
            // Stays true after the peer closes; it turns false only once disconnect has set
            // m_Socket to null.
            is_connected = m_Socket.isConnected();
        }
        return is_connected;
    }

    public String getM_HostResolved() {
        return m_HostResolved;
    }

    public void setM_HostResolved(String m_HostResolved) {
        // Replaces the address recorded by connect until the next connect sets it again.
        this.m_HostResolved = m_HostResolved;
    }

    public DataInputStream getM_DataInputStream() {
        // Shares its 4096-byte buffer with the read methods; reading from getM_InputStream instead
        // would miss bytes already pulled into that buffer.
        return m_DataInputStream;
    }

    public InputStream getM_InputStream() {
        return m_InputStream;
    }

    public String getM_Host() {
        return m_Host;
    }

    public String getM_Port() {
        return m_Port;
    }
}
