/*
 * Runs a background thread that drives a small state machine for a camera's live image stream over
 * a SocketStream. Callers choose an action through the synchronized methods tcpConnect and
 * getLiveImageStream, then poll answer() until the RET stored in m_Ret is no longer WAIT. Each
 * pass of run() carries out the current state once, publishes its result and usually falls back to
 * IDLE. Start, stop and restart requests are built from the shared header and the Camera's
 * parameters. Replies pile up in m_Buffer until header matches show a complete status or frame,
 * which is then decoded into the Camera. getLiveImageStream must supply a camera before any stream
 * state runs, because those states all read m_p_Camera.
 */
package fr.norroto.library.networking.communication.protocol;

import fr.norroto.library.device.Camera;
import fr.norroto.library.error.Error.RET;
import fr.norroto.library.networking.communication.SocketStream;
import fr.norroto.library.utils.KPM;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProtocolRealTime extends Thread {
    /**
     * IDLE does nothing, TCP_CONNECT and the three request states each run once and then move on,
     * and READ_STREAM repeats until a reply can be decoded.
     */
    private enum StreamState { IDLE, TCP_CONNECT, START_STREAM, STOP_STREAM, RESTART_STREAM, READ_STREAM }
    /**
     * Upper limit on the bytes asked of a single read.
     */
    private final int BUFFER_SIZE = 4096;
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; past this size the accumulated receive buffer is emptied.
     */
    private final int MAX_BUFFER_SIZE = 4 * 1024 * 1024;
    private SocketStream m_p_SocketStream;
    private boolean m_f_StopThread;
    /**
     * Set after a start request is sent and cleared by stop and restart; getLiveImageStream uses
     * it to pick START, RESTART or READ.
     */
    private boolean m_f_StreamStarted;
    StreamState m_StreamState;
    /**
     * Result that answer() returns; it stays WAIT while an action is pending.
     */
    RET m_Ret;
    /**
     * Keeps received bytes across READ_STREAM passes until a full reply is present, and keeps any
     * unfinished trailing frame for the next pass.
     */
    ByteArrayOutputStream m_Buffer;
    private Camera m_p_Camera;
    /**
     * Seven-byte marker that begins every outgoing request and is searched for in received data to
     * split messages.
     */
    static byte[] header = { (byte)'o', (byte)'b', (byte)'o', (byte)'o', (byte)2, (byte)0, (byte)24 };

    public ProtocolRealTime(String tcpIp, String tcpPort) {
        m_StreamState = StreamState.IDLE;
        m_Ret = RET.WAIT;
        m_Buffer = new ByteArrayOutputStream(0);
        // Only the object is created here; the connection is opened in the TCP_CONNECT state.
        m_p_SocketStream = new SocketStream(tcpIp, tcpPort);
        m_f_StopThread = false;
        m_f_StreamStarted = false;
    }

    @Override
    public void run() {
        super.run();

        // Local copy of the stop flag, refreshed under the lock after each pass, so the loop ends
        // after the pass during which stopThread was called.
        boolean f_stop = m_f_StopThread;

        byte[]  buffer = new byte[BUFFER_SIZE];
        byte    status;
        RET     ret;
        // One-element array so read() can take the requested size in and hand the received count
        // back.
        int[]   readTotal = new int[1];

        while ( !f_stop ) {
            switch( m_StreamState ) {
                case IDLE:
                    break;
                case TCP_CONNECT :
                    // The connect result and the return to IDLE are published together inside one
                    // synchronized block.
                    ret = m_p_SocketStream.connect();
                    synchronized(this) {
                        m_Ret = ret;
                        m_StreamState = StreamState.IDLE;
                    }
                    break;
                case START_STREAM :
                    // The start request is the header, bytes 0 and 1, the camera identifier as an
                    // int, byte 1, six 16-bit words (quality, width, height, centerX, centerY,
                    // zoom) and a rotate byte; each write runs only after an OK, so the first
                    // failing RET is kept and the rest are skipped.
                    ret = m_p_SocketStream.writeBuffered(header);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte)1);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte)1);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.sendBuffer();
                    // wait answer
                    if ( ret == RET.OK ) {
                        // On success m_Ret stays WAIT and the state moves to READ_STREAM, so the
                        // caller keeps polling until the server's reply is decoded.
                        ret = RET.WAIT;
                        m_StreamState = StreamState.READ_STREAM;
                        m_f_StreamStarted = true;
                    } else {
                        // Any failed write or send drops to IDLE and leaves its RET for the
                        // caller.
                        m_StreamState = StreamState.IDLE;
                    }

                    // A closed socket overrides whatever RET the writes returned.
                    if ( !m_p_SocketStream.isConnected() )
                        ret = RET.CONNECTION_CLOSED;
                    m_Ret = ret;
                    break;
                case STOP_STREAM :
                    // The stop request matches the start request except that the fifth field is 0
                    // instead of 1.
                    ret = m_p_SocketStream.writeBuffered(header);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte)1);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.sendBuffer();
                    // wait answer
                    if ( ret == RET.OK ) {
                        ret = RET.WAIT;
                        m_StreamState = StreamState.READ_STREAM;
                        // Cleared so that the next start call sends a fresh START request.
                        m_f_StreamStarted = false;
                    } else {
                        m_StreamState = StreamState.IDLE;
                    }

                    if ( !m_p_SocketStream.isConnected() )
                        ret = RET.CONNECTION_CLOSED;
                    m_Ret = ret;
                    break;
                case RESTART_STREAM :
                    // Sends the same bytes as the stop request.
                    ret = m_p_SocketStream.writeBuffered(header);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte)1);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAIntBuffered(m_p_Camera.getM_Identifier());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered((byte)0);
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Quality());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Width());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Height());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterX());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_CenterY());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAWordBuffered(m_p_Camera.getM_Zoom());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.writeJAVAByteBuffered(m_p_Camera.getM_Rotate());
                    if ( ret == RET.OK )
                        ret = m_p_SocketStream.sendBuffer();
                    // start the stream again
                    if ( ret == RET.OK ) {
                        ret = RET.WAIT;
                        // The next pass goes straight to START_STREAM without waiting for the stop
                        // reply, so a new start request carries the camera's changed parameters.
                        m_StreamState = StreamState.START_STREAM;
                        m_f_StreamStarted = false;
                    } else {
                        m_StreamState = StreamState.IDLE;
                    }

                    if ( !m_p_SocketStream.isConnected() )
                        ret = RET.CONNECTION_CLOSED;
                    m_Ret = ret;
                    break;
                case READ_STREAM :
                    // Reset on every pass because read() overwrites readTotal[0] with the count
                    // actually received.
                    readTotal[0] = BUFFER_SIZE;
                    ret = m_p_SocketStream.read(buffer, readTotal);
                    // To avoid memory leak
                    if ( m_Buffer.size() > MAX_BUFFER_SIZE )
                        m_Buffer.reset();
                    if ( ret == RET.OK ) {
                        m_Buffer.write(buffer, 0, readTotal[0]);

                        // Counts every header match, with startIdx ending just past the last one;
                        // for example, headers at 0 and 100 give nbHeader 2 and startIdx 107.
                        byte[] ba = m_Buffer.toByteArray();
                        int startIdx = 0;
                        int idx;
                        int nbHeader = 0;
                        do {
                            idx = KPM.indexOf(ba, startIdx, header);
                            if ( idx != -1 ) {
                                nbHeader++;
                                startIdx = idx + header.length;
                            }
                        } while ( idx != -1 );

                        // A single header with at least one byte after it is a status reply;
                        // status 1 keeps the buffer, so the following reads append to it.
                        if ( nbHeader == 1 && ba.length > startIdx ) {
                            ba = m_Buffer.toByteArray();
                            int endHeader = KPM.indexOf(ba, 0, header);
                            endHeader += header.length;
                            // The status byte sits right after the header; with the header at 0 it
                            // is ba[7].
                            status = ba[endHeader];
                            // status == 0 => end of stream
                            // status == 1 => keep waiting
                            // status == 2 => camera does not exist
                            // status == 3 => user does not have the rights
                            // status == 4 => camera disconnected
                            switch( status ) {
                                case 0 :
                                    m_p_Camera.setM_Status((byte)0);
                                    m_Buffer.reset();
                                    ret = RET.OK;
                                    m_StreamState = StreamState.IDLE;
                                    break;
                                case 1 :
                                    ret = RET.WAIT;
                                    break;
                                case 2 :
                                    m_p_Camera.setM_Status((byte)0);
                                    m_Buffer.reset();
                                    ret = RET.STREAM_NOT_EXIST;
                                    m_StreamState = StreamState.IDLE;
                                    break;
                                case 3 :
                                    m_p_Camera.setM_Status((byte)0);
                                    m_Buffer.reset();
                                    ret = RET.STREAM_NO_RIGHTS;
                                    m_StreamState = StreamState.IDLE;
                                    break;
                                // Unlike the other end states, this one sets the camera status to
                                // 3 rather than 0.
                                case 4 :
                                    m_p_Camera.setM_Status((byte)3);
                                    m_Buffer.reset();
                                    ret = RET.STREAM_CAMERA_DISCONNECTED;
                                    m_StreamState = StreamState.IDLE;
                                    break;
                                default:
                                    // An unknown status is handled like status 1 and keeps
                                    // waiting.
                                    ret = RET.WAIT;
                                    break;
                            }
                        }else if ( nbHeader > 1 ) {
                            // Multiple header
                            ba = m_Buffer.toByteArray();
                            int position = 0;
                            // Sub-images from the previous frame are emptied and removed, so the
                            // camera only holds the parts decoded now.
                            ArrayList<Map<String, Object>> underImage = m_p_Camera.getM_UnderImage();
                            for ( int i = 0; i < m_p_Camera.getM_UnderImage().size(); i++ )
                                underImage.get(i).clear();
                            underImage.clear();

                            // Header bytes inside an image are counted too: the last header starts the frame still to come
                            for ( int i = 0; i < nbHeader - 1 && KPM.indexOf(ba, position, header) + header.length < startIdx; i++ ) {
                                // The loop also stops once the next header found from position
                                // would end at or after startIdx, so the final header is never
                                // decoded; the status after each header is copied to the camera.
                                position = KPM.indexOf(ba, position, header) + header.length;
                                status = ba[position];
                                m_p_Camera.setM_Status(status);
                                if ( status == 1 ) {
                                    // After status 1 come a format byte, an 8-byte date, 2-byte
                                    // width and height, and a count of sub-images; position += 2
                                    // steps past status and format.
                                    m_p_Camera.setM_Format(ba[position+1]);
                                    position += 2;
                                    long date = 0;
                                    for ( int k = 7; k >= 0; k-- ) {
                                        // Big-endian with the sign masked off; trailing bytes 01
                                        // 02 after six zero bytes give 258.
                                        date = ((date << 8) | ((int)ba[position] & 0xFFl));
                                        position++;
                                    }
                                    m_p_Camera.setM_Date(date);
                                    // Big-endian 16-bit values; the bytes 0x01 0x40 give a width
                                    // of 320.
                                    m_p_Camera.setM_ImageWidth((short)((ba[position] << 8) | ((int)ba[position+1] & 0xFF)));
                                    m_p_Camera.setM_ImageHeight((short)((ba[position+2] << 8) | ((int)ba[position+3] & 0xFF)));
                                    // A signed byte, so a count byte of 0x80 or more is negative
                                    // and the loop below runs zero times.
                                    byte nbUnders = ba[position+4];
                                    position += 5;

                                    for ( int j1 = 0; j1 < nbUnders; j1++ ) {
                                        // Each sub-image needs at least 8 bytes for its two
                                        // offsets and its length, so truncated data ends the loop.
                                        if ( ba.length - position < 8 )
                                            break;
                                        short offsetX = (short)((ba[position] << 8) | ((int)ba[position+1] & 0xFF));
                                        short offsetY = (short)((ba[position+2] << 8) | ((int)ba[position+3] & 0xFF));
                                        position += 4;
                                        int len = 0;
                                        // Big-endian 32-bit length; the bytes 00 00 10 00 give
                                        // 4096.
                                        for ( int k = 3; k >= 0; k-- ) {
                                            len = ((len << 8) | ((int)ba[position] & 0xFF));
                                            position++;
                                        }
                                        // A negative length, or one longer than the bytes that
                                        // remain, stops decoding this frame.
                                        if ( len < 0 || len > ba.length - position )
                                            break;
                                        byte[] img = new byte[len];
                                        System.arraycopy(ba, position, img, 0, len);
                                        position += len;

                                        // Add to camera
                                        HashMap<String, Object> hm = new HashMap<String, Object>(0);
                                        hm.put("offsetX", offsetX);
                                        hm.put("offsetY", offsetY);
                                        hm.put("size", len);
                                        hm.put("buffer", img);
                                        m_p_Camera.getM_UnderImage().add(hm);
                                    }
                                }
                            }

                            // The search starts where decoding stopped, and bytes from the next
                            // header on are kept for the following reads; if none is found the
                            // buffer is left empty.
                            position = KPM.indexOf(ba, position ,header);
                            m_Buffer.reset();
                            if ( position != -1 )
                                m_Buffer.write(ba, position, ba.length-position);

                            ret = RET.OK;
                            // After a batch of frames the thread goes idle with OK;
                            // getLiveImageStream must be called again to read more, and it picks
                            // READ_STREAM when started and unchanged.
                            m_StreamState = StreamState.IDLE;

                        } else {
                            // No header at all, or a lone header with no status byte yet, so the
                            // thread keeps reading.
                            ret = RET.WAIT;
                        }
                    }

                    if ( !m_p_SocketStream.isConnected() )
                        ret = RET.CONNECTION_CLOSED;
                    m_Ret = ret;
                    break;

                default:
                    break;
            }

            try {
                // The 1 ms sleep keeps the IDLE state from spinning the processor.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // An interruption is only printed; the loop goes on.
                e.printStackTrace();
            }

            synchronized(this) {
                f_stop = m_f_StopThread;
            }
        }

        // Once the loop ends, the socket is disconnected and released.
        if ( m_p_SocketStream != null ) {
            m_p_SocketStream.disconnect();
            m_p_SocketStream = null;
        }
    }

    /**
     * Takes effect at the end of the pass that is running.
     */
    public synchronized void stopThread() {
        m_f_StopThread = true;
    }

    /**
     * Asks for a connection on the next pass; answer() reports WAIT until connect() returns.
     */
    public synchronized void tcpConnect(){
        m_Ret = RET.WAIT;
        m_StreamState = StreamState.TCP_CONNECT;
    }

    /**
     * Status 0 asks for a stop and status 1 for a start or a continued read; other values only
     * store the camera and reset m_Ret, leaving the state as it was.
     */
    public synchronized void getLiveImageStream(Camera camera, byte status) {
        m_Ret = RET.WAIT;
        m_p_Camera = camera;
        switch( status ) {
            case 0: //stop stream
                m_StreamState = StreamState.STOP_STREAM;
                break;
            case 1: //start stream
                // If no stream is running, a start is sent; if one is running and the camera
                // parameters changed, a restart is sent; otherwise reading simply goes on.
                if ( !m_f_StreamStarted ) {
                    m_StreamState = StreamState.START_STREAM;
                    m_p_Camera.setM_f_ParameterChanged(false);
                } else {
                    if ( m_p_Camera.isM_f_ParameterChanged() ) {
                        m_StreamState = StreamState.RESTART_STREAM;
                        m_p_Camera.setM_f_ParameterChanged(false);
                    } else {
                        m_StreamState = StreamState.READ_STREAM;
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Gives WAIT until the thread finishes the requested action, then OK or the error RET that the
     * action produced.
     */
    public synchronized RET answer() {
        return m_Ret;
    }
}
