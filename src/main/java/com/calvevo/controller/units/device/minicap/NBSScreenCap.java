/*
 * Runs the minicap screen-capture binary on an Android device through adb, reads its JPEG frame
 * stream over a forwarded local TCP socket, and hands each complete frame to the distribution
 * manager. A start thread launches the device process. When its output announces the JPG encoder,
 * the output receiver starts a reader task that connects the socket and pushes raw chunks onto a
 * queue, which a single worker drains through the banner and frame parser. The reader, worker and
 * start thread share atomic flags and the recorded rotation, so a rotation change, a parse error
 * or a closed socket ends the loops. Teardown goes through stopMinicapProcess, which relaunches
 * only when needToRestart is still set, so stop clears that flag and restart sets it before
 * closing the socket.
 */
package com.calvevo.controller.units.device.minicap;

import com.android.ddmlib.IDevice;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.calvevo.controller.entity.NBSDeviceEntity;
import com.calvevo.controller.server.websocket.sender.NBSSystemWSSender;
import com.calvevo.controller.units.device.base.NBSBanner;
import com.calvevo.controller.units.device.base.NBSDeviceContainerHandler;
import com.calvevo.controller.units.device.base.port.NBSScreenPortProvider;
import com.calvevo.controller.units.device.distribute.NBSDistributeManager;
import com.calvevo.controller.util.NBSAndroidDeviceUtil;
import com.calvevo.controller.util.NBSIOutputReceiver;
import com.calvevo.controller.util.NBSLoggerFormat;
import com.calvevo.controller.util.NBSShellCommand;
import com.calvevo.controller.util.NBSSysUtils;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class NBSScreenCap {

  public static final String MINICAP_PROCESS_NAME = "minicap";
  private static final String MINICAP_START_COMMAND = "adb -s %s shell LD_LIBRARY_PATH=/data/local/tmp /data/local/tmp/%s -P %dx%d@%dx%d/%d -S";
  /**
   * Reader tasks run on daemon threads named with a counter, so they never keep the JVM alive.
   */
  private static final ThreadFactory threadFactory = new ThreadFactoryBuilder().
          setNameFormat("minicapSocketStream-%d").setDaemon(true).build();
  /**
   * Ceiling for consecutive failed socket connects; below it a failed connect pulls a new port and
   * re-creates the forward, while reaching it only logs.
   */
  private static final int MAX_CONTINUOUS_CREATE_FORWARD_COUNT = 5;
  private static final int BUFFER_SIZE = 4096;
  /**
   * Shared by every instance, with one pooled thread per active reader task.
   */
  private static ExecutorService executor  = Executors.newCachedThreadPool(threadFactory);
  private NBSDeviceEntity deviceEntity;
  private Process minicapProcess = null;
  /**
   * Quarter-turn index captured at start; it is compared with the device's current value to detect
   * a turn, and multiplied by 90 to get the angle passed to minicap.
   */
  private int rotation = 0;
  private String serialNumber = null;
  private IDevice iDevice;
  private String binaryName = "";
  private AtomicBoolean hasStoppedMinicap = new AtomicBoolean(false);
  private AtomicBoolean isRunning = new AtomicBoolean(false);
  private AtomicBoolean onLaunching = new AtomicBoolean(false);
  private int port;
  private InputStream inputStream = null;
  private boolean hasProducedImage = false;
  /**
   * Parser state persists across chunks because a banner or frame can be split over several socket
   * reads; initMinicap resets it before each launch.
   */
  private int readBannerBytes = 0;
  /**
   * Starts at 2 so the parser reads at least the version and length bytes; byte 1 then replaces it
   * with the banner length minicap reports.
   */
  private int bannerLength = 2;
  /**
   * Counts the 4 length-prefix bytes of the current frame; once a frame spans reads it is also
   * advanced by body bytes, so it stays at 4 or more until the frame completes.
   */
  private int readFrameBytes = 0;
  /**
   * Holds the little-endian frame size while the prefix is read, then the number of body bytes
   * still missing.
   */
  private int frameBodyLength = 0;
  /**
   * Body bytes collected so far for a frame that spans several reads.
   */
  private byte[] frameBody = new byte[0];
  private NBSBanner banner = new NBSBanner();
  private int tryToConnectToSocketCount = 0;
  private String host = "127.0.0.1";
  private int continuousCreateForwardCount = 0;
  private Socket socket = null;
  /**
   * Raw chunks read from the socket, in arrival order, waiting for the worker.
   */
  private LinkedBlockingQueue<byte[]> imageDataQueue = new LinkedBlockingQueue<>();
  private Thread startMinicapServerThread;

  private AtomicBoolean needToRestart = new AtomicBoolean(false);
  /**
   * Single-threaded so chunks are parsed strictly in order; it is shut down on teardown and
   * recreated by initMinicap.
   */
  private ExecutorService executorService = Executors.newSingleThreadExecutor();
  /**
   * Set while a worker task drains the queue, so the reader submits at most one at a time.
   */
  private AtomicBoolean isWork = new AtomicBoolean(false);
  private AtomicBoolean parseImageError = new AtomicBoolean(false);

  public NBSScreenCap(NBSDeviceEntity deviceEntity, String binaryName) {
    this.deviceEntity = deviceEntity;
    this.iDevice = deviceEntity.getIdevice();
    this.serialNumber = deviceEntity.getSerialNumber();
    this.binaryName = binaryName;
  }

  /**
   * Class-synchronized so two callers cannot launch a device's process together; it looks the
   * instance up by serial and starts it only when isMinicapRunning reports nothing running or
   * launching.
   */
  public static synchronized void startMinicapServer(String serialNumber) {
    NBSScreenCap minicap = NBSScreenCapManager.minicapMap.get(serialNumber);
    if (!minicap.isMinicapRunning()) {
      minicap.startMinicapServer();
      minicap.checkMinicapRunningStatus();
    } else {
      NBSLoggerFormat.deviceLogInfo(serialNumber, "minicap had launched already");
    }

  }

  /**
   * Marks the instance for restart and closes its socket; the reader loop then exits, teardown
   * kills the process, and notifyMinicapServerClosed sees the flag and starts a fresh server. It
   * does nothing if minicap is not running or a restart is already pending, so concurrent triggers
   * do not stack.
   */
  public static void restartMinicapServer(NBSDeviceEntity deviceEntity) {
    synchronized (deviceEntity.startMinicapLocker) {

      String serialNumber = deviceEntity.getSerialNumber();
      NBSScreenCap minicap = NBSScreenCapManager.minicapMap.get(serialNumber);
      if (minicap != null) {
        if (minicap.isMinicapRunning() && !minicap.needToRestart.get()) {
          NBSLoggerFormat.deviceLogInfo(serialNumber, "restart minicap");
          minicap.setNeedToRestart(true);
          minicap.stopRunning();
          minicap.checkMinicapRunningStatus();
        } else {
          String message = String
              .format("fail to restartMinicapServer, minicap.isMinicapRunning: %s, minicap.needToRestart: %s",
                  minicap.isMinicapRunning(), minicap.needToRestart);
          NBSLoggerFormat.deviceLogInfo(serialNumber, message);
        }
      } else {
        NBSLoggerFormat.deviceLogError(serialNumber, "minicap is null");
      }
    }
  }

  /**
   * Clears needToRestart before closing the socket so the teardown that follows does not relaunch,
   * and sets hasStoppedMinicap. The rotation monitor is closed under the same per-device lock even
   * when no instance is registered.
   */
  public static void stopMinicapServer(String serialNumber) {
    try {
      NBSDeviceEntity deviceEntity = NBSDeviceContainerHandler.getDevice(serialNumber);
      if (deviceEntity != null) {
        synchronized (deviceEntity.startMinicapLocker) {
          NBSLoggerFormat.deviceLogInfo(serialNumber, "stop capture");
          NBSScreenCap minicap = NBSScreenCapManager.minicapMap.get(serialNumber);
          if (minicap != null) {
            minicap.setNeedToRestart(false);
            minicap.stopRunning();
            minicap.hasStoppedMinicap.set(true);
          } else {
            NBSLoggerFormat.deviceLogError(serialNumber, "minicap is null");
          }
          NBSDeviceRotationMonitor.closeRotationMonitor(serialNumber);
        }
      } else {
        NBSLoggerFormat.deviceLogError(serialNumber, "deviceEntity is null");
      }
    } catch (Exception e) {
      NBSLoggerFormat.deviceLogError(serialNumber, e);
    }

  }

  /**
   * Concatenates both arrays into a new one; with an empty first array the result is a copy of the
   * second.
   */
  private static byte[] byteMerger(final byte[] bytesFirst, final byte[] bytesSecond) {
    final byte[] bytesResult = new byte[bytesFirst.length + bytesSecond.length];
    System.arraycopy(bytesFirst, 0, bytesResult, 0, bytesFirst.length);
    System.arraycopy(bytesSecond, 0, bytesResult, bytesFirst.length, bytesSecond.length);
    return bytesResult;
  }

  /**
   * Each call pulls a fresh local port and maps it to the device's minicap abstract socket,
   * overwriting port, which connectToServer later uses. It returns false only when the adb command
   * throws.
   */
  boolean createMinicapForward() {
    port = NBSScreenPortProvider.pullPort();
    try {

      String createForwardCommand = String
          .format("adb -s %s forward tcp:%d localabstract:minicap", serialNumber, port);
      NBSShellCommand.getCommandOutput(createForwardCommand);
      NBSLoggerFormat.deviceLogInfo(serialNumber, "minicap local port:" + port);
    } catch (Exception e) {
      NBSLoggerFormat.deviceLogError(serialNumber, "create forward to minicap failed");
      NBSLoggerFormat.deviceLogError(serialNumber, e);
      return false;
    }

    String message = String
        .format("minicap installed successfully, port: %d", port);
    NBSLoggerFormat.deviceLogInfo(serialNumber, message);
    return true;
  }

  /**
   * Resets every per-launch flag, parser field and the queue, and creates a new worker executor
   * because teardown shut down the previous one. needToRestart is cleared here, so a restart
   * request applies to one relaunch only.
   */
  private void initMinicap() {
    onLaunching.set(true);
    hasStoppedMinicap.set(false);
    isRunning.set(false);
    tryToConnectToSocketCount = 0;
    socket = null;
    inputStream = null;
    hasProducedImage = false;
    readBannerBytes = 0;
    bannerLength = 2;
    readFrameBytes = 0;
    frameBodyLength = 0;
    frameBody = new byte[0];
    banner = new NBSBanner();
    imageDataQueue.clear();
    executorService = Executors.newSingleThreadExecutor();
    isWork.set(false);
    parseImageError.set(false);
    needToRestart.set(false);
  }

  private synchronized void startMinicapServer() {
    try {
      // A rotation of -1 aborts before any state is reset, leaving the flags from the last session
      // untouched.
      rotation = deviceEntity.getRotation();
      if (rotation == -1) {
        NBSLoggerFormat.deviceLogError(serialNumber, "rotation is -1");
        return;
      }

      initMinicap();

      int width = deviceEntity.getScreenWidth();
      int height = deviceEntity.getScreenHeight();
      // Even rotations are portrait; for odd ones width and height swap. For a 1080x1920 screen at
      // rotation 1, minicap gets 1920x1080 and angle 90.
      final boolean isPortrait = rotation % 2 == 0;
      final int screenWidth = isPortrait ? width : height;
      final int screenHeight = isPortrait ? height : width;

      int vw = deviceEntity.getVirtualScreenWidth();
      int vh = deviceEntity.getVirtualScreenHeight();
      final int virtualWidth = isPortrait ? vw : vh;
      final int virtualHeight = isPortrait ? vh : vw;

      // The thread blocks inside executeCommand for the life of the minicap process, so its tail
      // runs only after minicap exits, and it then clears onLaunching and isRunning.
      startMinicapServerThread = new Thread(() -> {
        if(deviceEntity.isOnline()){
          // Each output line goes to this receiver, which starts the reader once minicap reports
          // its JPG encoder.
          ScreenCapOutputReceiver minicapOutputReceiver =  new ScreenCapOutputReceiver();
          NBSLoggerFormat.deviceLogInfo(serialNumber, "minicap start");
          try {
            String command = String.format(MINICAP_START_COMMAND,
                    serialNumber, binaryName, screenWidth, screenHeight, virtualWidth, virtualHeight, rotation * 90);
            NBSLoggerFormat.deviceLogInfo(serialNumber, "start minicap command: " + command);
            minicapProcess = NBSShellCommand.getProcess(command);
            NBSShellCommand.executeCommand(minicapProcess, minicapOutputReceiver);
          } catch (Exception e1) {
            NBSLoggerFormat.deviceLogError(serialNumber, e1);
          }
          String msg = String.format("minicap closed, output: %s", minicapOutputReceiver.getOutput());
          NBSLoggerFormat.deviceLogInfo(serialNumber, msg);
          onLaunching.set(false);
          isRunning.set(false);
        }
      }, "MinicapAndroidThread-" + serialNumber);
      startMinicapServerThread.start();
    } catch (Exception e) {
      onLaunching.set(false);
      NBSLoggerFormat.deviceLogError(serialNumber, e);
    }

  }

  /**
   * Called at the end of every teardown; a relaunch goes through the static, class-synchronized
   * entry point.
   */
  private void notifyMinicapServerClosed(String serialNumber) {
    if (needToRestart.get()) {
      NBSLoggerFormat.deviceLogInfo(serialNumber, "needToRestart is true");
      startMinicapServer(serialNumber);
    }
  }


  /**
   * Combines the device process check with the local flags. When the two disagree it waits 10 ms
   * and returns a second process check, so the device process decides mismatched cases. If neither
   * the process nor the flags show activity, it returns false at once.
   */
  public synchronized boolean isMinicapRunning() {
    boolean processRunningStatus = NBSAndroidDeviceUtil.isProcessRunning(serialNumber,MINICAP_PROCESS_NAME);
    if (processRunningStatus) {
      if (onLaunching.get()
              || isRunning.get()) {
        return true;
      } else {
        try {
          Thread.sleep(10l);
        } catch (Exception e) {
          NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        String message = String
                .format("onLaunching is: %s, isRunning is: %s", onLaunching.get(),
                        isRunning.get());
        NBSLoggerFormat.deviceLogError(serialNumber, message);
        return NBSAndroidDeviceUtil.isProcessRunning(serialNumber,MINICAP_PROCESS_NAME);
      }
    } else {
      if (onLaunching.get()
              || isRunning.get()) {

        try {
          Thread.sleep(10l);
        } catch (Exception e) {
          NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
        String message = String
                .format("onLaunching is: %s, isRunning is: %s", onLaunching.get(),
                        isRunning.get());
        NBSLoggerFormat.deviceLogError(serialNumber, message);
        return NBSAndroidDeviceUtil.isProcessRunning(serialNumber,MINICAP_PROCESS_NAME);
      } else {
        return false;
      }
    }
  }

  private void checkMinicapRunningStatus() {
  }

  /**
   * Clearing isRunning first makes the reader and worker loops stop at their next condition check
   * after the socket close wakes the reader.
   */
  private void stopRunning() {
    isRunning.set(false);
    // 画面静止时读取线程阻塞在 socket 读取中，关闭 socket 使其返回，随后停止或重启 minicap
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (Exception e) {
      NBSLoggerFormat.deviceLogError(serialNumber, e);
    }
  }

  /**
   * Tears a session down in order: socket stream, device process, local adb process, start thread,
   * queue and worker executor, then the restart check. The stream and socket are closed only when
   * the socket has connected.
   */
  private void stopMinicapProcess() {
    try {
      NBSLoggerFormat.deviceLogInfo(serialNumber, "stopMinicapProcess, pid: " + getPid());
      if (socket != null && socket.isConnected()) {
        try {
          if (inputStream != null) {
            inputStream.close();
          } else {
            NBSLoggerFormat
                    .deviceLogError(serialNumber, "minicap inputStream is null, pid: " + getPid());
          }
          if (socket != null && !socket.isClosed()) {
            socket.close();
          } else {
            NBSLoggerFormat.deviceLogError(serialNumber, "minicap socket is null or closed, pid: " + getPid());
          }
        } catch (Exception e) {
          NBSLoggerFormat.deviceLogError(serialNumber, e);
        }
      }


      NBSAndroidDeviceUtil.killProcess(serialNumber, MINICAP_PROCESS_NAME);
      // After the first kill, up to ten more attempts are made while the process is still listed;
      // reaching ten only logs, and teardown continues.
      int count = 0;
      while (NBSAndroidDeviceUtil.isProcessRunning(serialNumber, MINICAP_PROCESS_NAME) && count < 10) {
        NBSAndroidDeviceUtil.killProcess(serialNumber, MINICAP_PROCESS_NAME);
        NBSLoggerFormat.deviceLogInfo(serialNumber, "kill minicap count: " + count);
        count++;
      }
      if (count >= 10) {
        NBSLoggerFormat.deviceLogError(serialNumber, "fail to kill minicap process: pid: " + getPid());
      }


      try {
        if (minicapProcess != null) {

          minicapProcess.destroy();

        } else {
          NBSLoggerFormat.deviceLogError(serialNumber, "minicapProcess is null");
        }
      } catch (Exception e) {
        NBSLoggerFormat.deviceLogError(serialNumber, e);
      }

      if (startMinicapServerThread != null) {
        startMinicapServerThread.interrupt();
      }

      imageDataQueue.clear();
      NBSSysUtils.shutDownExecutorServiceGracefully(executorService);

      // Comes last so any relaunch starts after the old process and executor are gone.
      notifyMinicapServerClosed(serialNumber);
    } catch (Exception e) {
      NBSLoggerFormat.deviceLogError(serialNumber, e);
    }
  }

  /**
   * Runs the socket reader on the shared pool. A failed connect raises the consecutive-failure
   * count; below five it re-creates the forward on a new port and requests a restart, and every
   * failed case tears the session down. A successful connect resets the count and marks the
   * session running.
   */
  void notifyMinicapServerOnline() {
    executor.execute(() -> {
      if (!connectToServer()) {
        continuousCreateForwardCount++;
        if (continuousCreateForwardCount < MAX_CONTINUOUS_CREATE_FORWARD_COUNT) {
          createMinicapForward();
          restartMinicapServer(deviceEntity);
        } else {
          NBSLoggerFormat.deviceLogError(serialNumber, "cannot connect to minicap socket");
        }
        onLaunching.set(false);
        stopMinicapProcess();
        return;
      } else {
        continuousCreateForwardCount = 0;
        isRunning.set(true);
        onLaunching.set(false);
      }

      try {
        // Each pass checks the socket, the running flag, the parse error and the rotation, so
        // stopRunning, a parse failure or a device turn each end reading.
        while (socket != null && !socket.isClosed() && isRunning.get() && !parseImageError.get() && !hasRotationChanged()) {
          byte[] buffer;
          try {


            byte[] bytes = new byte[BUFFER_SIZE];
            int n = inputStream.read(bytes);
            // End of stream before any image means minicap may not be serving yet: the first two
            // occurrences reconnect after 10 ms, and the third sets parseImageError. After an
            // image has been sent, end of stream ends the session without an error.
            if (n == -1) {
              NBSLoggerFormat.deviceLogError(serialNumber, "n is -1, pid is " + banner.getPid());
              if (!hasProducedImage) {
                NBSLoggerFormat.deviceLogInfo(serialNumber, "the minicap process may not start, reconnect to minicap server");
                this.tryToConnectToSocketCount++;
                if (this.tryToConnectToSocketCount < 3) {
                  Thread.sleep(10l);
                  socket.close();
                  connectToServer();
                } else {
                  NBSLoggerFormat.deviceLogError(serialNumber, "fail to connect to the minicap socket or read data from that");
                  parseImageError.set(true);
                }
              } else {
                isRunning.set(false);
                break;
              }
              continue;
            }

            // Trims the chunk to the n bytes actually read, since the parser consumes each queued
            // chunk's full length.
            buffer = Arrays.copyOfRange(bytes, 0, n);
          } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
            break;
          }

          imageDataQueue.add(buffer);
          // Submits a worker only when none is active; the worker clears isWork when it exits, so
          // a later chunk starts a new one.
          if (!isWork.get()) {
            isWork.set(true);
            executorService.execute(() -> work());
          }
        }
        String message = String
                .format("minicap isRunning: %s, parseImageError: %s, pid: %d",
                        isRunning.get(), parseImageError.get(), getPid());
        NBSLoggerFormat.deviceLogInfo(serialNumber, message);

        // Restarts only when the loop ended on a parse error or rotation change while still
        // running; after stopRunning or end of stream isRunning is false, so only teardown
        // follows.
        if (isRunning.get() && (parseImageError.get() || hasRotationChanged())) {
          String msg = String.format("parseImageError: %s, hasRotationChanged: %s, pid: %d",
                  parseImageError.get(), hasRotationChanged(), getPid());
          NBSLoggerFormat.deviceLogInfo(serialNumber, msg);
          restartMinicapServer(deviceEntity);
        } else {
          NBSLoggerFormat.deviceLogInfo(serialNumber, "the minicap is removed, pid: " + getPid());
        }
      } catch (Exception e) {
        NBSLoggerFormat.deviceLogError(serialNumber, e);
        NBSSystemWSSender.error("屏幕接收出错！");
      } finally {
        NBSLoggerFormat.deviceLogInfo(serialNumber, "remove minicap socket, pid: " + getPid());
        // Teardown runs on every exit path, including after a restart request, where it performs
        // the actual relaunch.
        stopMinicapProcess();

      }

    });


  }

  /**
   * Replaces socket and inputStream with a new connection to the forwarded port, and returns false
   * if opening the socket or its stream throws.
   */
  private boolean connectToServer() {
    try {
      socket = new Socket(host, port);
    } catch (Exception e) {
      String message = String
              .format("minicap socket 建立失败, host: %s, port: %d", host, port);
      NBSLoggerFormat.deviceLogError(serialNumber, message);
      NBSLoggerFormat.deviceLogError(serialNumber, e);
      return false;
    }
    try {
      inputStream = socket.getInputStream();
    } catch (Exception e) {
      NBSLoggerFormat.deviceLogError(serialNumber, e);
      return false;
    }
    return true;
  }

  /**
   * Drains the queue in order; the 5-second poll timeout lets it recheck the loop conditions when
   * no data arrives, and any exception ends it.
   */
  private void work() {
    while (isRunning.get()
            && !parseImageError.get()
            && !hasRotationChanged()) {
      try {
        byte[] bytes = imageDataQueue.poll(5000, TimeUnit.MILLISECONDS);
        if (bytes != null) {
          produceImage(bytes, bytes.length);
        }

      } catch (Exception e) {
        NBSLoggerFormat.deviceLogError(serialNumber, e);
        break;
      }
    }
    isWork.set(false);
  }

  /**
   * Any failure reading the device rotation counts as a change, which ends both loops.
   */
  private boolean hasRotationChanged() {
    try {
      return rotation != deviceEntity.getRotation();
    } catch (Exception e) {
      return true;
    }

  }

  public void setNeedToRestart(boolean toRestart) {
    needToRestart.set(toRestart);
  }

  /**
   * Walks one chunk byte by byte through three phases: banner bytes until readBannerBytes reaches
   * bannerLength, a 4-byte little-endian frame length, then the body. Prefix bytes 0x10 0x27 0x00
   * 0x00 give 16 + 39*256 = 10000. With 4068 body bytes left in a 4096-byte chunk, 4068 are stored
   * and 5932 remain; the next full chunk leaves 1836, and the third chunk completes the frame.
   */
  private void produceImage(byte[] buffer, int len) throws Exception {
    try {
      int cursor = 0;
      while (cursor < len) {
        int value = buffer[cursor] & 0xff;
        if (this.readBannerBytes < this.bannerLength) {
          try {
            cursor = parserBanner(cursor, value);
          } catch (Exception e) {
            NBSLoggerFormat.deviceLogError(serialNumber, e);
            parseImageError.set(true);
            return;
          }
        } else if (this.readFrameBytes < 4) {
          // Each prefix byte is shifted 8 bits per position already read, so the first byte is the
          // least significant.
          this.frameBodyLength += (value << (this.readFrameBytes * 8));
          cursor++;
          this.readFrameBytes++;
        } else {
          // The rest of the body is in this chunk, so it is appended to any stored part and the
          // frame is emitted.
          if (len - cursor >= this.frameBodyLength) {
            byte[] subByte;
            try {
              subByte = this
                      .subByteArray(buffer, cursor, cursor + this.frameBodyLength);
            } catch (Exception e) {
              String message = String
                      .format("get subByteArray fail, len: %s, cursor: %s, frameBodyLength: %s, binaryData.length: %s, exception: %s",
                              len, cursor, this.frameBodyLength, buffer.length, e.toString());
              NBSLoggerFormat.deviceLogError(serialNumber, message);
              parseImageError.set(true);
              return;
            }
            byte[] finalBytes = byteMerger(this.frameBody, subByte);
            this.frameBody = finalBytes;

            try {
              // A frame must start with the two bytes the log names as the JPG header; anything
              // else flags a parse error and stops parsing, so the session restarts.
              if (this.frameBody.length < 2) {

                String message = String
                        .format("the length of frameBody is: %d", this.frameBody.length);
                NBSLoggerFormat.deviceLogError(serialNumber, message);
                parseImageError.set(true);
                return;
              } else if (this.frameBody[0] != -1 || this.frameBody[1] != -40) {
                NBSLoggerFormat.deviceLogError(serialNumber, "Frame body does not start with JPG header");
                parseImageError.set(true);
                return;
              }
            } catch (Exception e) {

              NBSLoggerFormat.deviceLogError(serialNumber, e);
              parseImageError.set(true);
              return;
            }
            try {
              if (!hasProducedImage) {
                hasProducedImage = true;
                NBSLoggerFormat.deviceLogInfo(serialNumber, "has send first image, pid: " + getPid());
              }
              // The completed frame is queued with the current time; a failure here is only logged
              // and parsing continues.
              NBSDistributeManager.queueMinicapImageData(serialNumber, finalBytes, System.currentTimeMillis());
            } catch (Exception e) {
              NBSLoggerFormat.deviceLogError(serialNumber, e);
            }
            // Resets for the next frame; the cursor skips past the body so the next byte is read
            // as a length prefix.
            cursor += this.frameBodyLength;
            this.frameBodyLength = 0;
            this.readFrameBytes = 0;
            this.frameBody = new byte[0];
          } else {


            // The size bound is checked only when a frame spans chunks, before its partial body is
            // buffered.
            if (this.frameBodyLength > 10000000) {
              String message = String.format("frameBodyLength is too large: %d", this.frameBodyLength);
              System.err.println(message);
              NBSLoggerFormat.deviceLogError(serialNumber, message);
              parseImageError.set(true);
              return;
            }
            byte[] subByte = this.subByteArray(buffer, cursor, len);
            this.frameBody = byteMerger(this.frameBody, subByte);
            // frameBodyLength now holds the bytes still missing, and raising readFrameBytes keeps
            // later bytes in the body branch.
            this.frameBodyLength -= len - cursor;
            this.readFrameBytes += len - cursor;
            cursor = len;
          }
        }
      }
    } catch (Exception e) {
      // Any unexpected failure discards the partial frame and flags a parse error, which ends the
      // reading loops.
      this.frameBodyLength = 0;
      this.readFrameBytes = 0;
      this.frameBody = new byte[0];
      NBSLoggerFormat.deviceLogError(serialNumber, e);
      parseImageError.set(true);
      return;
    }


  }

  /**
   * Stores one banner byte by its offset and returns the advanced cursor. Multi-byte fields are
   * little-endian: pid bytes 0x01 0x02 0x00 0x00 add 1 + 2*256 = 513. Offsets past 23 are counted
   * but ignored, up to the length byte minicap sent.
   */
  private int parserBanner(int cursor, int value) {
    int i;
    switch (this.readBannerBytes) {
      case 0:
        // version
        this.banner.setVersion(value);
        break;
      case 1:
        // length
        this.bannerLength = value;
        this.banner.setLength(value);
        break;
      case 2:
      case 3:
      case 4:
      case 5:
        // pid
        i = this.banner.getPid();
        i += value << ((this.readBannerBytes - 2) * 8) >>> 0;
        if (i == 0) {
          NBSLoggerFormat.deviceLogInfo(serialNumber, "Minicap, the pid of banner was set to 0");
        }
        this.banner.setPid(i);
        break;
      case 6:
      case 7:
      case 8:
      case 9:
        // real width
        i = this.banner.getRealWidth();
        i += value << ((this.readBannerBytes - 6) * 8) >>> 0;
        this.banner.setRealWidth(i);
        break;
      case 10:
      case 11:
      case 12:
      case 13:
        // real height
        i = this.banner.getRealHeight();
        i += value << ((this.readBannerBytes - 10) * 8) >>> 0;
        this.banner.setRealHeight(i);
        break;
      case 14:
      case 15:
      case 16:
      case 17:
        // virtual width
        i = this.banner.getVirtualWidth();
        i += value << ((this.readBannerBytes - 14) * 8) >>> 0;
        this.banner.setVirtualWidth(i);
        break;
      case 18:
      case 19:
      case 20:
      case 21:
        // virtual height
        i = this.banner.getVirtualHeight();
        i += value << ((this.readBannerBytes - 18) * 8) >>> 0;
        this.banner.setVirtualHeight(i);
        break;
      case 22:
        //orientation
        this.banner.setOrientation(value * 90);
        break;
      case 23:
        //quirks
        this.banner.setQuirks(value);
        break;
      default:
        break;
    }
    cursor += 1;
    this.readBannerBytes += 1;
    return cursor;
  }

  private byte[] subByteArray(final byte[] bytes, final int begin, final int end) {
    final byte[] subBytes = new byte[end - begin];
    System.arraycopy(bytes, begin, subBytes, 0, end - begin);
    return subBytes;
  }


  /**
   * Pid from the parsed banner, which this class prints in its log messages.
   */
  public int getPid() {
    return this.banner.getPid();
  }


  /**
   * Collects minicap's output for the closing log and starts the reader on any line containing the
   * encoder text; each such line starts another reader task.
   */
  private class ScreenCapOutputReceiver implements NBSIOutputReceiver {


        private StringBuffer outputBuffer = new StringBuffer();
        @Override
        public void processNewLine(String line) {
            outputBuffer.append(line).append("\n");
             if(line.contains("for JPG encoder")){
                 notifyMinicapServerOnline();
                 NBSLoggerFormat.deviceLogInfo(serialNumber, "notify that minicap server launched!");
            }
        }

        public String getOutput() {
            return outputBuffer.toString();
        }

    }
}
