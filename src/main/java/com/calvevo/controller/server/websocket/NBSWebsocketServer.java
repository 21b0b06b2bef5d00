package com.calvevo.controller.server.websocket;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.calvevo.controller.common.NBSGlobals;
import com.calvevo.controller.server.websocket.listener.NBSClientConnectListener;
import com.calvevo.controller.server.websocket.listener.NBSClientDisconnectListener;
import com.calvevo.controller.server.websocket.listener.NBSCodeListener;
import com.calvevo.controller.server.websocket.listener.NBSDraggedEventListener;
import com.calvevo.controller.server.websocket.listener.NBSGetDeviceListListener;
import com.calvevo.controller.server.websocket.listener.NBSHeartBeatListener;
import com.calvevo.controller.server.websocket.listener.NBSOpenWebsiteListener;
import com.calvevo.controller.server.websocket.listener.NBSPressedEventListener;
import com.calvevo.controller.server.websocket.listener.NBSReleasedEventListener;
import com.calvevo.controller.server.websocket.listener.NBSScreenOperationListener;
import com.calvevo.controller.server.websocket.listener.NBSTextListener;
import com.calvevo.controller.util.NBSLoggerFormat;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;

/**
 * socket.io 服务端：事件名与监听器同名（去掉 NBS 前缀与 Listener 后缀，首字母小写）
 */
public class NBSWebsocketServer {
    private static final SocketIOServer server = createServer();

    private static SocketIOServer createServer() {
        Configuration configuration = new Configuration();
        configuration.setHostname(NBSGlobals.LOCAL_HOST);
        configuration.setPort(NBSGlobals.LOCAL_PORT);
        SocketIOServer socketIOServer = new SocketIOServer(configuration) {
            // 重启主控时，上次连接留下的 TIME_WAIT 不妨碍绑定端口
            @Override
            protected void applyConnectionOptions(ServerBootstrap bootstrap) {
                super.applyConnectionOptions(bootstrap);
                bootstrap.option(ChannelOption.SO_REUSEADDR, true);
            }
        };
        socketIOServer.addConnectListener(new NBSClientConnectListener());
        socketIOServer.addDisconnectListener(new NBSClientDisconnectListener());
        socketIOServer.addEventListener("heartBeat", String.class, new NBSHeartBeatListener());
        socketIOServer.addEventListener("getDeviceList", String.class, new NBSGetDeviceListListener());
        socketIOServer.addEventListener("pressedEvent", String.class, new NBSPressedEventListener());
        socketIOServer.addEventListener("draggedEvent", String.class, new NBSDraggedEventListener());
        socketIOServer.addEventListener("releasedEvent", String.class, new NBSReleasedEventListener());
        socketIOServer.addEventListener("text", String.class, new NBSTextListener());
        socketIOServer.addEventListener("code", String.class, new NBSCodeListener());
        socketIOServer.addEventListener("openWebsite", String.class, new NBSOpenWebsiteListener());
        socketIOServer.addEventListener("screenOperation", String.class, new NBSScreenOperationListener());
        return socketIOServer;
    }

    public static SocketIOServer getServer() {
        return server;
    }

    public static void start() {
        server.start();
        NBSLoggerFormat.info("socket.io server started on " + NBSGlobals.LOCAL_URL);
    }
}
