/*
 * Downloads an alarm video file from a device over either TCP or UDT and writes it to local
 * storage, reporting progress through an Android Handler. init closes any earlier transfer, then
 * builds one transport: the TCP path connects, starts a reader thread and sends the download
 * request at once, while the UDT path only creates the socket and a NatPenetrator until
 * startServer is run. Both readers parse the same framing: a 1-byte type, seven more header bytes,
 * then a body of up to 1400 bytes. Type 50 carries JSON with the session id and file length, and
 * type 110 carries file chunks passed to the shared saveChunk. punchHole sends a type-67 packet
 * through the penetrator that the UDT transport created.
 */
package com.solrinor.net;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.solrinor.bean.UserInfoBean;
import com.solrinor.camera.MediaActivity;
import com.solrinor.camera.control.ITHKStatus;
import com.solrinor.log.LogUtil;
import com.solrinor.mediaAudio.AudioPacketQueue;
import com.solrinor.mediaVideo.FrameQueue;
import com.solrinor.network.udt.NatPenetrator;
import com.solrinor.network.udt.UdtPacket;
import com.solrinor.network.udt.UdtSocket;
import com.solrinor.util.AppConfig;
import com.solrinor.util.NetworkUtil;
import com.solrinor.util.PacketParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * @Description: 报警视频文件传输工具类
 *
 */
public class AlarmVideoTransfer {

	private final String logTag=AlarmVideoTransfer.class.getSimpleName();
		
	/**
	 * Singleton that supplies the uMac, device sid and playback date used in every request body
	 * and in the saved file name.
	 */
	UserInfoBean userInfo = UserInfoBean.getInstance();
	
	/**
	 * Set by init; every progress and finish message is built from it and carries alarmId in
	 * msg.obj, so the receiver can tell which alarm the download belongs to.
	 */
	private Handler handler;
	private String alarmId;
	
	UdtTransport udtTransport;
	TcpTransport tcpTransport;
	
	/**
	 * 建立报警视频的传输通道
	 * @param handler
	 * @param alarmId
	 * @param timeOut_period
	 * @return
	 */
	public boolean init(Handler handler,String alarmId,int timeOut_period)
	{		
		LogUtil.info(logTag,"初始化传输工具！！！");
		
		// Stopping the old transports and closing any half-written file stream first keeps a new
		// download from writing into the previous file's open stream.
		close();//先关闭原来的连接再重新打开
		
		this.handler = handler;
		this.alarmId=alarmId;
		
		// TCP connects and requests the file inside its constructor, so a failed connection is
		// known here. UDT only builds its socket and penetrator, so this path returns true without
		// any network check.
		if(AppConfig.useTcp)
		{
			LogUtil.info(logTag,"采用TCP传输！");
			tcpTransport=new TcpTransport(timeOut_period);
			
			// The TcpTransport constructor closes and nulls the socket when connecting throws, so
			// a null socket here means the connection failed.
			if (tcpTransport.socket == null
					||tcpTransport.socket.isClosed()) {
				return false;
			}
		}
		else
		{
			LogUtil.info(logTag,"采用UDT传输！");
			udtTransport=new UdtTransport();
		}
		
		return true;
	}

	/**
	 * Safe to call before init: each field is checked for null, and fileOutput is nulled even when
	 * closing it throws.
	 */
	public void close(){
		if(udtTransport!=null)udtTransport.stop();
		if(tcpTransport!=null)tcpTransport.stop();
		try {
			if(fileOutput!=null)fileOutput.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		fileOutput = null;
	}

	
	/**
	 * Shared by UdtTransport, which creates and closes it, and by punchHole, which sends through
	 * it. It stays null until a UdtTransport has been constructed.
	 */
	NatPenetrator udtClient;
	class UdtTransport{
		
		UdtSocket udtSocket;
		
		private boolean stopped = false;
		FrameQueue videoCapture=FrameQueue.getInstance();
		AudioPacketQueue audioCapture=AudioPacketQueue.getInstance();
		
		
		//初始化UDT_client链接
		public UdtTransport()
		{
			LogUtil.info(logTag,"初始化UDP_Socket!");
			
			try {
				
				udtSocket=new UdtSocket();
				// The penetrator receives the outer handler, so init must set handler before
				// building this transport, as it does.
				udtClient=new NatPenetrator(handler,udtSocket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		private boolean started = false; 
		 //启动udt
		 public void startServer()
		 { 
			 // The started flag lets startServer spawn its thread only once per UdtTransport
			 // instance.
			 if(started) return;
			 started = true;
			 // Both values are read on the calling thread before the worker starts, so the connect
			 // request uses the state at call time.
			 final String playVideoStatus  = UserInfoBean.getInstance().getVideoStatus();
			 final String playBackDate  = UserInfoBean.getInstance().getPlayBackDate();
			 //UDT_CLIENT接收线程
			 new Thread(){
					
					public void run(){
						
						try{
							
							// Listening and accepting block until the device connects. The reader
							// thread is started before the connect request is sent, and the
							// penetrator is stopped once the direct link exists.
							udtSocket.createAndListen();                             //创建并监听
							udtSocket.accept();                                      //等待连接
							startReceiving(handler);                                 //开始接收数据
							udtClient.stop();
							
							
							LogUtil.info(logTag,"启动server连接成功!!!");

							// Connect request: client identity, device ids, playback flag and
							// date, link mode and the current network type.
							Map<String,String> myData=new HashMap<String,String>();
							myData.put("type","connect");
							myData.put("protocol","v2.0");
							myData.put("identity","client");
							myData.put("umac",userInfo.getUMac());
							myData.put("sid",userInfo.getDevSid());
							myData.put("video-playback", playVideoStatus);
							myData.put("link-type",String.valueOf(AppConfig.connectMode));
							myData.put("request-date", playBackDate);
							myData.put("netType",String.valueOf(NetworkUtil.getNetworkType(MediaActivity.activity)));//网络类型
							
							send(PacketCodec.buildPacket(myData));
							
							// Sent only after the connect packet is written; any exception earlier
							// in the sequence skips it and is only printed.
							handler.sendEmptyMessage(ITHKStatus.net_penetrate_success);
							
							// The read timeout is applied after the handshake, so the accept and
							// first exchange run without it.
							udtSocket.setTimeout(AppConfig.networkTimeoutMs); 
							
							
						}catch (Exception e) {
							e.printStackTrace();
						}
						
					};
			 }.start();
		}


		/**
		 * 发送数据
		 * @param data
		 */
		public synchronized void send(byte[] data)
		{
			// Writes are synchronized so whole packets from different threads do not interleave.
			// Write errors are logged and swallowed, so callers never see a failed send.
			if (udtSocket != null) 
			{
				try {
					udtSocket.write(data);
				} catch (Exception e) {
					LogUtil.error(logTag,"TCP output异常关闭了！！！！！！");
					LogUtil.error(logTag,e);
					e.printStackTrace();
				}
								
			}
		}
		
		boolean receiving=true;
		/**
		 * Both counters start at 1, so the progress division never divides by zero before a
		 * type-50 packet supplies the real file length.
		 */
		int totalLength=1;
		int receivedLength=1;
		
		int lastProgress;
		int progress;
		/**
		 * 接收包
		 * @param handler
		 */
		private void startReceiving(final Handler handler)
		{		
			LogUtil.info(logTag,"UDT_Socket receive启动成功！！！！！！！！！");
			new Thread(){
				// 追踪会话ID
				String sessionId = "";
				// 报警录像日期
				String fileDate = userInfo.getPlayBackDate().replace("-", "");
				public void run() {
										
					try{
						
						while(receiving){
							
							// A new 1500-byte buffer is used per packet. The largest read ends at
							// offset 8 + 1400 = 1408, which fits.
							byte[] tempByte = new byte[1500];
							int handleType = -1;
							
							{ // 读取1字节包类型
								
								udtSocket.read(tempByte, 0, 1);
								handleType = tempByte[0] & 0xFF;     // 无符号转化
								
							}
							
							
							byte[] data = null;
							int dataLength = 0;
							
							switch(handleType){
								// Type 50: bytes 1-2 hold the unsigned body length, and the body
								// is read at offset 8, right after the 8-byte header.
								case 50:{
									
									udtSocket.read(tempByte, 1, 7);
									
									dataLength = PacketParser.readUnsignedShort(tempByte, 1);
									
									LogUtil.info(logTag,"读取包头成功！dataLength="+dataLength);
									
									// Outside 1..1400 only the 8-byte header has been consumed;
									// the body is not read.
									if(dataLength > 0 && dataLength <=1400)
									{
										udtSocket.read(tempByte, 8, dataLength);
										
										JSONObject jsonObject = PacketCodec.parseResponse(tempByte, 8, dataLength);
										if(jsonObject == null)
										{
											LogUtil.warn(logTag,"解析从来jsonObject为空！");
											continue;
										}else{
											// sid becomes the file-name prefix for later chunks. A
											// missing or non-numeric file-length leaves
											// totalLength at its previous value.
											sessionId = jsonObject.getString("sid");
											try{
												totalLength = Integer.parseInt(jsonObject.getString("file-length"));
											}catch (Exception e) {
												e.printStackTrace();
											}
										}
					
									}else{
										LogUtil.warn(logTag,"如果包提长度小于等于零或者大于1400，不读取本次数据");
									}
									
								}break;
								case 110:{
									udtSocket.read(tempByte, 1, 7);
									dataLength = PacketParser.readUnsignedShort(tempByte, 1);
									
									if(dataLength > 0 && dataLength <=1400)
									{
										// The end flag is taken from header byte 7 before the body
										// read overwrites the buffer from offset 0.
										int endFlag = tempByte[7] & 0xFF;
										
										// 包体从缓冲区开头存放，便于整体写入文件
										udtSocket.read(tempByte, 0, dataLength);
											
										// The file name is sessionId plus the playback date
										// without hyphens and a .temp suffix.
										saveChunk(sessionId+fileDate+".temp", tempByte, dataLength, endFlag);
										
										LogUtil.info(logTag,"收到报警视频文件包体！！！！！！");
										
										// 包体长度累计
										receivedLength += dataLength;
										progress = ((int)(receivedLength*100L/totalLength));
										// A message goes out only when progress has risen by at
										// least 2 points: with lastProgress 10, a progress of 11
										// sends nothing and 12 sends 12.
										if(progress - lastProgress > 1){
											lastProgress = progress;
											//更新进度条
											Message msg = handler.obtainMessage();
											msg.what = ITHKStatus.REQUEST_DOWN_PROGRESS;
											msg.arg1 = lastProgress;
											msg.obj = alarmId;
											handler.sendMessage(msg);
											LogUtil.debug(logTag,"lastProgress->"+lastProgress);
										}
										
										// 最后一次写
										if(endFlag != 0){
											LogUtil.debug(logTag,"写视频数据完成");
											
											//更新进度条
											Message msg = handler.obtainMessage();
											msg.what = ITHKStatus.REQUEST_DOWN_FINISH;
											msg.obj = alarmId;
											msg.arg1 = 100;
											handler.sendMessage(msg);
											
											return;
										}else{
											LogUtil.debug(logTag,"写视频数据");
										}
		
									}else{
										LogUtil.warn(logTag,"如果包提长度小于等于零或者大于1400，不读取本次数据");
									}
								}break;								
							}
						}
						
					}catch (Exception e) {
						
						LogUtil.error(logTag,e.toString());
						e.printStackTrace();
						// A read or parse failure stops the transport and reports link_timeout
						// with arg1 -10 to the handler.
						UdtTransport.this.stop();
						
						LogUtil.error(logTag,"UDT接受数据异常了！！！！！！");
						Message msg = handler.obtainMessage();
						msg.what = ITHKStatus.link_timeout;
						msg.arg1 = -10;
						handler.sendMessage(msg);// 通知视频关闭
						
					}
				}
				
			}.start();
		}

		//关闭Socket
		public void stop()
		{
			LogUtil.info(logTag,"关闭UDT Socket!!!!!!!");
			
			// Clearing the flag ends the loop only after the current read returns. Closing the
			// penetrator is the only socket-level action here.
			receiving = false;
			try {
				
				if(udtClient!=null)udtClient.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Connects a plain socket to AppConfig.targetIp and targetPort, sends the download request,
	 * and reads the reply stream on its own thread.
	 */
	class TcpTransport
	{
        Socket socket; 
        private OutputStream output;
        private InputStream input;
        
        FrameQueue videoCapture=FrameQueue.getInstance();
        AudioPacketQueue audioCapture=AudioPacketQueue.getInstance();
        
        public TcpTransport(int timeOut_period)
        {
        	// Any failure while connecting leaves socket null, which is the signal init checks.
        	try {
        		
				connect(timeOut_period);
				
			}catch(IOException   e){
				try {
			
					 if(socket != null){
		            	 socket.close();
		            	 socket = null;
		             }
		             
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				
				e.printStackTrace();
			} catch (Exception e) {
				
				 try {
						
					 if(socket != null){
		            	 socket.close();
		            	 socket = null;
		             }
		             
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				
				e.printStackTrace();
			}
        }
        
        private void connect(int timeOut_period) throws IOException{
        	Socket tempSocket = null;
        	tempSocket = new Socket();
			InetSocketAddress inetSocketAddress = new InetSocketAddress(
					AppConfig.targetIp + "", AppConfig.targetPort);
			tempSocket.connect(inetSocketAddress, timeOut_period);
			// Blocking reads that wait longer than networkTimeoutMs throw, and the reader thread
			// then stops the transport.
			tempSocket.setSoTimeout(AppConfig.networkTimeoutMs);// 向系统申明数据接收的超时时间，当处于阻塞状态下，大于设定的时间没有接收到数据，系统自动抛错

			// Closes a previous socket's streams and the socket itself, then waits one second
			// before taking the new one.
			if (this.socket != null) {
				LogUtil.info(logTag,"关闭旧的socket!!!!!!!!!!!!");
				try {
					if (output != null) {
						output.close();
						output = null;
					}

					if (input != null) {
						input.close();
						input = null;
					}

					this.socket.close();
					this.socket = null;
					
					SystemClock.sleep(1 * 1000L);
				} catch (Exception e) {
				}
			}

			// receiving is set before the reader starts so that its loop runs.
			receiving = true;
			this.socket = tempSocket;//建立连接
			output = this.socket.getOutputStream();
			input = this.socket.getInputStream();
			
			startReceiving();
			//连接完成之后立即开始下载文件
			
			String data = userInfo.getPlayBackDate().replace("-", "");
			Map<String,String> myData=new HashMap<String,String>();
			myData.put("type","down-alarmvideo");
			myData.put("umac",userInfo.getUMac());
			myData.put("sid",userInfo.getDevSid());
			myData.put("alarmvideo",data);
			myData.put("identity","client");
			
			send(PacketCodec.buildPacket(myData));
			
        }

        /**
         * 将消息写入到socket
         * @param message
         */
        public synchronized void send(byte[] message) {
        	// Synchronized so whole packets are written one at a time. A null output, as after
        	// stop, makes this a silent no-op.
        	try {
        		if (output != null) {
        			output.write(message);
        			output.flush();
        		}

        	} catch (IOException e) {
        		LogUtil.error(logTag,"TCP output异常关闭了！！！！！！");
        		LogUtil.error(logTag,e.toString());
        		e.printStackTrace();
        	}
        }
        
        /**
         * Volatile so that stop() on another thread is seen by the reader loop.
         */
        volatile boolean receiving=true;
        int totalLength=1;
		int receivedLength=1;
		
		int lastProgress;
		int progress;
        //开启线程接受数据
        private void startReceiving(){
        	
        	LogUtil.info(logTag,"TCP receive 启动了！！！！！！");
        	new Thread(){
        		
        		// 追踪会话ID
				String sessionId = "";
				// 报警录像日期
				String fileDate = userInfo.getPlayBackDate().replace("-", "");
        		
        		public void run() {
        			try {
        				while (receiving) 
        				{
        					byte[] tempByte = new byte[1500];
        					
        					//读取一个字节
        					readFully(tempByte, 0, 1,input);
        					
        					// Masking with 0xFF maps the signed byte to 0..255 so it matches the
        					// case labels. Other type values fall through the switch and the loop
        					// reads the next byte.
        					int handleType = tempByte[0] & 0xFF;     // 无符号转化
							
							byte[] data = null;
							int dataLength = 0;
							
        					//先读取头，在读取整个包以及包体
        					switch(handleType)
        					{
        					    case 50:
        					    {        					    	
        					    		readFully(tempByte, 1, 7,input);
    									
    									dataLength = PacketParser.readUnsignedShort(tempByte, 1);
    									
    									if(dataLength > 0 && dataLength <=1400)
    									{    										
        									readFully(tempByte, 8, dataLength,input);
        									
        									// 文件信息
        									JSONObject jsonObject = PacketCodec.parseResponse(tempByte, 8, dataLength);
        									if(jsonObject == null){
        										continue;
        									}
    										sessionId = jsonObject.getString("sid");
    										try{
    											totalLength = Integer.parseInt(jsonObject.getString("file-length"));
    										}catch (Exception e) {
    											e.printStackTrace();
    										}
    									
    									}else{
    										LogUtil.warn(logTag,"如果包提长度小于等于零或者大于1400，不读取本次数据");
    									}
    					    		
        					    }break;
								case 110:
								{
									LogUtil.debug(logTag,"下载文件");
																		
									readFully(tempByte, 1, 7,input);
    								
    								dataLength = PacketParser.readUnsignedShort(tempByte, 1);
    								
    								if(dataLength > 0 && dataLength <=1400)
    								{
    									int endFlag = tempByte[7] & 0xFF;
    									
    									// Bytes 3-6 are read as an int index but are only logged.
    									int indexFlag = PacketParser.readInt(tempByte, 3);
    									
    									LogUtil.debug(logTag,"dataLength.length->" + dataLength);
    									LogUtil.debug(logTag,"indexFlag->" + indexFlag);
    									
    									// The body is read over the start of the buffer so
    									// saveChunk can write buffer[0..dataLength).
    									readFully(tempByte, 0, dataLength,input);
    									
    									LogUtil.info(logTag,"收到报警视频文件包体！！！！！！");

    									saveChunk(sessionId+fileDate+".temp", tempByte, dataLength, endFlag);
    									
    									// 包体长度累计
    									receivedLength += dataLength;
    									// Both counters start at 1, which avoids dividing by zero
    									// before a length packet arrives. Example: with
    									// totalLength 1000 and receivedLength 501 the result is
    									// 50. The multiplication is done in long arithmetic.
    									progress = ((int)(receivedLength*100L/totalLength));
    									if(progress - lastProgress > 1){
    										lastProgress = progress;
    										//更新进度条
    										Message msg = handler.obtainMessage();
    										msg.what = ITHKStatus.REQUEST_DOWN_PROGRESS;
    										msg.arg1 = lastProgress;
    										msg.obj = alarmId;
    										handler.sendMessage(msg);
    										LogUtil.debug(logTag,"lastProgress->"+lastProgress);
    									}
    									LogUtil.debug(logTag,"sumLength->"+totalLength);
    									LogUtil.debug(logTag,"currentLength->"+receivedLength);
    									// 最后一次写
    									if(endFlag != 0){
    										LogUtil.debug(logTag,"写视频数据完成");
    										
    										//更新进度条
    										Message msg = handler.obtainMessage();
    										msg.what = ITHKStatus.REQUEST_DOWN_FINISH;
    										msg.obj = alarmId;
    										msg.arg1 = 100;
    										handler.sendMessage(msg);
    										
    										return;
    									}else{
    										LogUtil.debug(logTag,"写视频数据");
    									}
    								}else{
    									LogUtil.warn(logTag,"如果包提长度小于等于零或者大于1400，不读取本次数据");
    								}
								}
								break;
        					}
        				}
        			} catch (Exception e) {
        				// 释放资源
        				e.printStackTrace();
        				
        				// Any exception, including a read timeout or end of stream, closes streams
        				// and socket; unlike the UDT path, no message is sent to the handler.
        				TcpTransport.this.stop();
        				
        				LogUtil.error(logTag,"TCP接受数据异常了！！！！！！");
        				
        			}
        		}
        	}.start();
        	
        }
        
        /**
         * 关闭socket
         */
        public void stop(){
        	
        	LogUtil.warn(logTag,"关闭TCP Socket!!!!!!!");
        	
        	// Closing the socket makes a blocked read on the reader thread throw, which ends that
        	// thread through its catch.
        	receiving = false;
        	
        	try {
				if (output != null) {
					output.close();
					output = null;
				}
	
				if (input != null) {
					input.close();
					input = null;
				}
	
				if (socket != null && !socket.isClosed()) {
					socket.close();
					socket = null;
				}
    		} catch (Exception e) {
    			e.printStackTrace();
        	}

        }
        
        /**
		 * 循环读取字节，直到读够为止
		 * @param stores
		 * @param offset
		 * @param length
		 * @return
		 * @throws Exception
		 */
		private int readFully(byte[] stores, int offset, int length, InputStream is) throws Exception{
			// With no stream, 0 is returned and nothing is read, leaving the buffer contents
			// unchanged.
			if(is == null){
				return 0;
			}
			int realLen = 0;// 读取字节数
			int len = 0;
			
			// The limit matches the 1500-byte buffers the reader threads allocate.
			if (length>1500)
			{
				throw new IOException("readData length greater than 1500 bytes!");
			}
			
			while(realLen < length){
				len = is.read(stores, offset + realLen, length - realLen);// 追加读
				// read returns -1 at end of stream. Treating it as an error stops the reader
				// instead of looping forever on a closed connection.
				if(len <= 0){
					throw new IOException("End of stream");
				}
				realLen += len;
			}
			return realLen;
		}
	}

	/**
	 * Recomputed from screenshotDir plus the user id on the next chunk after each finished file,
	 * because the last chunk resets it to null.
	 */
	private File saveDir;
	private OutputStream fileOutput;
	
	// 文件存储
	private void saveChunk(String fileName, byte[] buffer, int bufferLen, int endFlag) {
		try {
			// The directory is created on demand; mkdirs' result is not checked, so a failed
			// create shows up later as FileNotFoundException.
			if (saveDir == null) {
				saveDir = new File(AppConfig.screenshotDir + UserInfoBean.getInstance().getUid());
				if(!saveDir.exists()){
					saveDir.mkdirs();
				}
			}
			// A single output stream is shared by both transports, and it stays open across chunks
			// until a chunk arrives with endFlag 1 or close() is called.
			if (fileOutput == null) {
				// fileName is used only when the stream is opened. Later chunks go to the same
				// stream even if the session id has changed since.
				fileOutput = new FileOutputStream(resolveInSaveDir(fileName));
			}
			fileOutput.write(buffer, 0, bufferLen);
			// Only an end flag of exactly 1 renames and closes. The file is renamed from .temp to
			// .mp4 before the stream is flushed and closed, and renameTo's boolean result is
			// ignored.
			if (endFlag == 1) {// 文件末包重命名
				File file = resolveInSaveDir(fileName);
				fileName = fileName.replace(".temp", ".mp4");
				file.renameTo(resolveInSaveDir(fileName));
				// 关闭句柄
				fileOutput.flush();
				fileOutput.close();
				fileOutput = null;
				saveDir = null;
			}
			
		} catch (FileNotFoundException e) {
			// Errors are printed only; the reader thread continues and still counts the chunk
			// toward progress.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	// 解析存储目录下的文件，文件必须位于存储目录之内
	private File resolveInSaveDir(String fileName) throws IOException {
		// Canonical paths resolve ".." and links. Example: with base /d/u, the name "../x.temp"
		// becomes /d/x.temp, fails the prefix test, and throws.
		File file = new File(saveDir.getPath() + File.separator + fileName);
		String base = saveDir.getCanonicalPath();
		// The trailing separator stops a sibling directory such as /d/u2 from matching the prefix
		// /d/u.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("File name outside save directory: " + fileName);
		}
		return file;
	}
	
/**
 * 
 * @Description: 打洞线程，向设备端的IP和端口号发送打洞包
 * @param strUmac    //设备编号
 * @param ip         //设备端的ip地址
 * @param port       //设备端的端口号
 */
	public void punchHole(final String strUmac,final String ip,final int port)
	{
		 // Runs on its own thread. If no UdtTransport has set udtClient yet, the call throws
		 // NullPointerException, which the catch only prints.
		 new Thread(){
				public void run(){
					LogUtil.info(logTag,"设备端收到打洞模块返回的IP以及端口号，开始尝试打洞！！！");
					LogUtil.info(logTag,"当前线程数="+activeCount());
					try {						
						Map<String,String> body = new HashMap<String,String>();
						body.put("umac",strUmac);
						body.put("sid",userInfo.getDevSid());
						// The body is encoded as packet type 67 by the UDT package's codec, not by
						// the unqualified PacketCodec used by the transports.
						byte[] data = com.solrinor.network.udt.PacketCodec.encodePacket(body, 67);
						
						UdtPacket pack = new UdtPacket(data, ip, port);     
						// The trimmed device number with "C" appended is passed as the route key,
						// along with the device's IP and port.
						udtClient.sendRouted(strUmac.trim()+"C", pack,true);
					} catch (Exception e) {
						e.printStackTrace();
					}

				};
		 }.start();
	}
}
