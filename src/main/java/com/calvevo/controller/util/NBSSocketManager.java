/*
 * Runs a TCP server that accepts connections and reads one length-prefixed UTF-8 message from
 * each, on its own thread, then hands the message to a subclass through handleMessage. Messages in
 * both directions use the same framing: a 4-byte little-endian length followed by that many UTF-8
 * bytes. sendData writes this framing and readFromSocketInputStream reads it. startServerSocket
 * binds to serverSocketPort and then blocks in the accept loop until the server socket closes.
 * Each client connection is closed after handleMessage returns, so any reply must be written
 * during that call, for example through responseToClient.
 */
package com.calvevo.controller.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public abstract class NBSSocketManager {

    /**
     * Port passed to bind in startServer. At 0 the ServerSocket binds to a free port chosen by the
     * system, so it must be set before startServerSocket to listen on a known port.
     */
    protected int serverSocketPort = 0;

    /**
     * Read timeout in milliseconds, applied to the sockets opened by sendDataWithoutResponse.
     */
    public static final int SO_TIMEOUT = 1500;
    /**
     * Milliseconds that closeSocketAndStream waits before it closes a socket's streams.
     */
    private static final int SLEEP_TIME_BEFORE_CLOSE_OUTPUTSTREAM = 100;
    // 单条消息的最大长度（消息为 agent 发来的小 JSON）
    private static final int MAX_MESSAGE_LENGTH = 1024 * 1024;

    /**
     * Created and bound in startServer, polled by the accept loop and closed in the finally block
     * of startServerSocket.
     */
    private ServerSocket serverSocket;
    protected String socketName;

    /**
     * initialize the server socket with its name and port
     */
    public abstract void initSocket(String socketName, int port);

    /**
     * handle the message read from the client socket
     */
    protected abstract void handleMessage(Socket clientSocket, String message);

    /**
     * Fire-and-forget send: a new thread connects to this host on the given port, writes one
     * framed message and closes without reading a reply. The caller returns at once, and failures
     * are only logged.
     */
    @Deprecated
    public static void sendDataWithoutResponse(final String dataToSend, final int serverSocketPort) {
        new Thread("sendToServerSocketWithoutResponseThread") {
            @Override
            public void run() {
                Socket clientSocket = null;
                OutputStream outputStream = null;
                try {
                    // InetAddress.getLocalHost resolves the machine's own host name rather than
                    // the loopback address.
                    clientSocket = new Socket(InetAddress.getLocalHost(), serverSocketPort);
                    clientSocket.setSoTimeout(NBSSocketManager.SO_TIMEOUT);

                    outputStream = clientSocket.getOutputStream();
                    sendData(outputStream, dataToSend);
                } catch (Exception exception) {
                    NBSLoggerFormat.error(exception);
                } finally {
                    closeSocketAndStream(clientSocket);
                }
            }
        }.start();
    }

    /**
     * Decodes four bytes starting at offset as a little-endian int. For example, bytes [44, 1, 0,
     * 0] give 44 + 1*256 = 300. The & 0xFF keeps negative bytes from sign-extending.
     */
    private static int convertToLength(byte[] dataLenBytes, int offset) {
        int ch1 = dataLenBytes[offset] & 0xFF;
        int ch2 = dataLenBytes[offset + 1] & 0xFF;
        int ch3 = dataLenBytes[offset + 2] & 0xFF;
        int ch4 = dataLenBytes[offset + 3] & 0xFF;
        return (ch1 << 0 | ch2 << 8 | ch3 << 16 | ch4 << 24);
    }

    /**
     * Reads one frame: a 4-byte length, then repeated reads until len bytes are collected, since a
     * single read may return fewer. Returns null when the length is out of range and an empty
     * string when an exception is caught, so handleMessage can receive either.
     */
    private static String readFromSocketInputStream(InputStream inputStream) {
        String recvData = "";
        try {
            byte[] dataLength = new byte[4];
            int readLength = inputStream.read(dataLength, 0, dataLength.length);
            NBSLoggerFormat.info("read length from socket: " + System.currentTimeMillis());

            int len = convertToLength(dataLength, 0);
            // Rejects zero and negative lengths, which arise when the fourth byte has its top bit
            // set. Also rejects anything over MAX_MESSAGE_LENGTH, so the buffer allocated below
            // never exceeds 1 MiB.
            if (0 >= len || len > MAX_MESSAGE_LENGTH) {
                String error = "timestamp: %d, the length is: %d, dataLengthBytes: %s, readLength: %d";
                error = String.format(error, System.currentTimeMillis(), len, Arrays.toString(dataLength), readLength);
                NBSLoggerFormat.error(error);
                return null;
            }

            byte[] data = new byte[len];
            for (int cnt = 0; cnt < len; ) {
                cnt += inputStream.read(data, cnt, len - cnt);
            }

            recvData = new String(data, "UTF-8");
        } catch (Exception exception) {
            NBSLoggerFormat.error(exception);
        }

        return recvData;
    }

    /**
     * Writes one framed reply on the client's connection and then closes the socket, so only one
     * response can go out per connection.
     */
    public static void responseToClient(Socket client, String data) {
        OutputStream outputStream = null;
        try {
            outputStream = client.getOutputStream();
            sendData(outputStream, data);
        } catch (Exception exception) {
            NBSLoggerFormat.error(exception);
        } finally {
            closeSocketAndStream(client);
        }
    }

    private static void sendData(OutputStream outputStream, String dataToSend) {
        try {
            byte[] dataBytes = dataToSend.getBytes("UTF-8");
            sendData(outputStream, dataBytes);
        } catch (Exception exception) {
            NBSLoggerFormat.error(exception);
        }
    }

    /**
     * Encodes the byte count as 4 little-endian bytes, in the same order convertToLength decodes;
     * for example, 300 becomes [44, 1, 0, 0]. It then writes the prefix and the payload and
     * flushes. Write errors are logged, not thrown.
     */
    private static void sendData(OutputStream outputStream, byte[] data) {
        int length = data.length;
        byte[] dataLength = new byte[4];
        dataLength[0] = (byte) ((length >> 0) & 0xff);
        dataLength[1] = (byte) ((length >> 8) & 0xff);
        dataLength[2] = (byte) ((length >> 16) & 0xff);
        dataLength[3] = (byte) ((length >> 24) & 0xff);

        try {
            outputStream.write(dataLength);
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception exception) {
            NBSLoggerFormat.error(exception);
        }
    }

    /**
     * Returns at once for a null or already closed socket, so a second call, as when
     * responseToClient and then HandleClientSocket.run both close, does nothing. Otherwise it
     * closes the input stream, the output stream and the socket in separate try blocks, so one
     * failure does not skip the rest.
     */
    public static void closeSocketAndStream(Socket socket) {
        try {
            if (null == socket) {
                return;
            }

            if (socket.isClosed()) {
                return;
            }

            try {
                // An interrupted sleep is only logged; the close steps below still run.
                Thread.sleep(SLEEP_TIME_BEFORE_CLOSE_OUTPUTSTREAM);
            } catch (Exception exception) {
                NBSLoggerFormat.error(exception);
            }

            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();

            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (Exception exception) {
                NBSLoggerFormat.error(exception);
            }

            try {
                if (null != outputStream) {
                    outputStream.close();
                }
            } catch (Exception exception) {
                NBSLoggerFormat.error(exception);
            }

            try {
                if (null != socket) {
                    if (!socket.isClosed()) {
                        socket.close();
                    }
                }
            } catch (Exception exception) {
                NBSLoggerFormat.error(exception);
            }
        } catch (Exception exception) {
            NBSLoggerFormat.error(exception);
        }
    }

    /**
     *  the main logic of socket manager
     */
    public void startServerSocket() {
        // Blocks the calling thread until the accept loop ends. If startServer fails, it has
        // already closed the socket, so the loop condition is false and this method returns at
        // once.
        try {
            startServer();
            waitForClients();
        } catch (Exception exception) {
            NBSLoggerFormat.error(exception);
        } finally {
            try {
                if (!serverSocket.isClosed()) {
                    serverSocket.close();
                }
            } catch (Exception exception) {
                NBSLoggerFormat.error(exception);
            }
        }
    }

    private void startServer() {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(serverSocketPort));
            NBSLoggerFormat.info(String.format("Server socket: %s listen on @%s\n", socketName, serverSocketPort));
        } catch (Exception exception) {
            NBSLoggerFormat.error(exception);
            stopServer();
        }
    }

    private void stopServer() {
        if (null != serverSocket) {
            try {
                serverSocket.close();
            } catch (Exception exception) {
                NBSLoggerFormat.error(exception);
            }
        }
    }

    private void waitForClients() {
        // Ends only when the server socket is closed. An exception from accept or from starting
        // the thread is logged, the accepted socket (if any) is closed, and the loop continues.
        while (!serverSocket.isClosed()) {
            Socket clientSocket = null;
            try {
                clientSocket = serverSocket.accept();
                NBSLoggerFormat.info("accept client socket: " + System.currentTimeMillis());
                // One thread per connection, so a slow handleMessage does not hold up accepting
                // further clients.
                HandleClientSocket socketThread = new HandleClientSocket(clientSocket);
                socketThread.start();
            } catch (Exception exception) {
                NBSLoggerFormat.error(exception);
                try {
                    if (null != clientSocket) {
                        if (!clientSocket.isClosed()) {
                            clientSocket.close();
                        }
                    }
                } catch (Exception e) {
                    NBSLoggerFormat.error(e);
                }
            }
        }
    }

    /**
     * the thread to handle the client socket
     */
    private class HandleClientSocket extends Thread {

        private Socket clientSocket;

        public HandleClientSocket(Socket socket) {
            clientSocket = socket;
        }

        @Override
        public void interrupt() {
            try {
                if (!clientSocket.isClosed()) {
                    NBSLoggerFormat.error("client socket is closed");
                    clientSocket.close();
                }
            } catch (Exception exception) {
                NBSLoggerFormat.error(exception);
            }

        }

        @Override
        public void run() {
            InputStream inputStream = null;
            try {
                inputStream = clientSocket.getInputStream();
                // message may be null or empty when reading failed; handleMessage is still called
                // with it.
                String message = NBSSocketManager.readFromSocketInputStream(inputStream);
                handleMessage(clientSocket, message);
            } catch (Exception exception) {
                NBSLoggerFormat.error(exception);
            } finally {
                closeSocketAndStream(clientSocket);
            }
        }
    }
}
