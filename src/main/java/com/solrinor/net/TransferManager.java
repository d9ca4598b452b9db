/*
 * Moves framed packets between the app and a remote peer over either a TCP socket or a UDT socket,
 * chosen by AppConfig.useTcp each time start runs. start stores the Handler, closes any earlier
 * transport and builds the new one. The TCP transport connects, starts its receive thread and
 * sends a JSON connect request at once, while the UDT transport does so only after startServer has
 * listened and accepted. Each receive thread reads a one-byte opcode, a fixed header and a
 * length-checked body. It forwards JSON replies as Handler messages and copies video and audio
 * packets into the FrameQueue and AudioPacketQueue singletons. Control and video packets refresh
 * lastActivityTime for isTimedOut, and an exception in a receive loop closes that transport and
 * posts ITHKStatus.link_timeout with arg1 -10.
 */
package com.solrinor.net;

import android.os.Bundle;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 传输工具类，通过TCP或UDT实现数据的传输
 */
public class TransferManager {
	
	static private String  TAG = TransferManager.class.getSimpleName();
	
	/**
	 * Static, so it is shared by every instance; only the TCP readFully adds to it, and nothing in
	 * this class resets it.
	 */
	static public int totalBytesRead=0;
	/**
	 * start builds only one of the two transports per call; the other keeps the instance it held,
	 * which stop has already closed.
	 */
	TcpTransport  tcpTransport;
	UdpTransport  udpTransport;
	
	/**
	 * Milliseconds from System.currentTimeMillis, set by start and by refreshActivity.
	 */
	private long lastActivityTime;
	/**
	 * While true, video packets are dropped until one passes the start check in the receive loop.
	 * start sets it back to true for each new start.
	 */
	boolean awaitingKeyFrame = true;
	UserInfoBean userInfo = UserInfoBean.getInstance();
	/**
	 * Set by start before any transport is built, because TcpTransport's constructor starts a
	 * receive thread that posts to this Handler.
	 */
	private Handler handler;
	
	/**
	 * Assigned by the UdpTransport constructor and then used by startServer, punchHole and
	 * UdpTransport.close; a later TCP start leaves it as it was.
	 */
	NatPenetrator udtConnection;
	
	/**
	 * Called by both receive loops for control (50) and video (70) packets only, so audio-only
	 * traffic does not hold off isTimedOut.
	 */
	public void refreshActivity(){
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Strict comparison: with networkTimeoutMs 10000, 10000 ms of silence still returns false and
	 * 10001 ms returns true.
	 */
	public boolean isTimedOut() {
		if (System.currentTimeMillis() - lastActivityTime > AppConfig.networkTimeoutMs) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns false only when TCP is chosen and the socket is null or closed after construction;
	 * the UDT path returns true even if its constructor failed. timeOut_period is used only as the
	 * TCP connect timeout in milliseconds.
	 */
	public boolean  start(Handler handler1, int timeOut_period){
		LogUtil.info(TAG, "初始化传输工具！！！");
		lastActivityTime = System.currentTimeMillis();
		this.handler =	handler1;
		// Closes the previous transports before new ones are made, so two receive threads from
		// successive starts are not left reading at the same time.
		stop();
		// Reset for each start so the new stream drops video packets again until one passes the
		// start check.
		awaitingKeyFrame = true;
		if(AppConfig.useTcp){
			  LogUtil.info(TAG, "采用TCP传输！");
		      tcpTransport = new TcpTransport(timeOut_period);
		      // The TcpTransport constructor sets socket to null on any connect failure, which is
		      // how failure reaches this check.
		      if(tcpTransport.socket  ==  null  ||  tcpTransport.socket.isClosed()){
		    	  return false;
			  }
		} 
		else{
			   LogUtil.info(TAG, "采用传输！");
			   // Building the UDT transport only creates the socket and the NatPenetrator; nothing
			   // is received until startServer runs.
			   udpTransport = new UdpTransport();
		}
		return true;
	}
	
	/**
	 * Synchronized on this manager, and it picks the transport by AppConfig.useTcp at call time,
	 * so it depends on start having run with the same setting. Write errors are logged or printed
	 * and never reach the caller.
	 */
	public     synchronized void   send(byte[] data){
		  if(AppConfig.useTcp)
		         tcpTransport.write(data);
		  else{
			      try {
			    	  udpTransport.send(data);
			      } 
			      catch (Exception e) {
					 e.printStackTrace();
				  }
		  }
	}
	
	/**
	 * References are kept after closing; a later TCP write does nothing because close set its
	 * output stream to null.
	 */
	public void stop(){
		  if(udpTransport != null)
			  udpTransport.close();
		  if(tcpTransport != null)
			     tcpTransport.close();
	}
	
	/**
	 * UDT side of the transfer: the constructor prepares the socket and hole punching, startServer
	 * accepts the peer and sends the connect request, and a background loop demultiplexes incoming
	 * packets by opcode.
	 */
	class UdpTransport{
		
		UdtSocket                     udtSocket;
	    /**
	     * Per instance, so only the first connect reply on this transport is acted on; a new start
	     * builds a new instance and resets it.
	     */
	    private           boolean            connectReceived = false;
	    
	    FrameQueue             videoSink = FrameQueue.getInstance();
	    AudioPacketQueue      audioSink = AudioPacketQueue.getInstance();
	    
	    /**
	     * If creating the socket or the NatPenetrator throws, the error is only printed and the
	     * failed field stays null.
	     */
	    public  UdpTransport(){
	        	LogUtil.info(TAG, "初始化UDP_Socket!");
	        	try{
	        	     udtSocket = new  UdtSocket();
	                 udtConnection = new NatPenetrator(handler, udtSocket);  // 打洞
	        	} 
	        	catch (Exception e1){
					e1.printStackTrace();
				}
	    }
	    
	    /**
	     * Makes startServer run its thread at most once per UdpTransport instance.
	     */
	    private  boolean  started = false;
	    
	    public  void  startServer(){
	    	    if(started) return;
	    	    started  = true;
	    	    
	        	// Read on the calling thread, before the worker starts, so the connect request
	        	// carries the values current when startServer was called.
	        	final String   playVideoStatus = UserInfoBean.getInstance().getVideoStatus(); 
	        	final String   playBackDate = UserInfoBean.getInstance().getPlayBackDate();
	        	new  Thread() {
	        		    public void run() {
	        		    	try{
	        		    	     // These calls block the worker thread in order: listen, wait for
	        		    	     // the peer, start the receive thread, stop hole punching, then
	        		    	     // send the connect request, so the reply is picked up by a loop
	        		    	     // that is already running.
	        		    	     udtSocket.createAndListen();  // 启动服务器
	        		    	     udtSocket.accept();  // server 等待连接
	        		    	     // 开启接收
	        		    	     startReceiving(handler);
	        		    	    
	        		    	    // 关闭打洞子模块 
	        		    	     udtConnection.stop();  
	        		    	   	     
	        		    	     LogUtil.info(TAG, "启动server连接成功!!!");
	        		    	    	        		    	   
	        		              // Same connect request keys as the TCP path, except that
	        		              // video-playback and request-date come from the values captured
	        		              // above.
	        		              Map<String, String>  myData = new HashMap<String, String>();
	        		              myData.put("type", "connect");
	        		              myData.put("protocol", "v2.0");
	        		              myData.put("identity", "client");
	        		              myData.put("umac", userInfo.getUMac());
	        		              myData.put("sid",  userInfo.getDevSid());
	        		              myData.put("video-playback",   playVideoStatus );
	        		              myData.put("link-type",   AppConfig.connectMode+"" );
	        		              myData.put("request-date", playBackDate);
	        		              myData.put("netType", NetworkUtil.getNetworkType(MediaActivity.activity)+"");
	        		              
	        		    	      // Resolves to UdpTransport.send, not the manager's send, so the
	        		    	      // manager's lock is not taken here.
	        		    	      send(PacketCodec.buildPacket(myData));
	        		    	      // Posted only after accept and the connect send succeed; any
	        		    	      // earlier exception skips it and is just printed.
	        		    	      handler.sendEmptyMessage(ITHKStatus.net_penetrate_success);
	        		    	      // The timeout is applied last; any exception a read later throws
	        		    	      // ends the receive loop through its catch.
	        		    	      udtSocket.setTimeout(AppConfig.networkTimeoutMs); // 设置超时等待
	        		    	}
	        		    	catch(Exception e1){
								e1.printStackTrace();
							}
	        		 }
	        	}.start();
	    }
	    
	    /**
	     * Synchronized on this UdpTransport; when called from the manager's send, the manager lock
	     * is taken first and this one second.
	     */
	    synchronized public void send(byte[] data){
	    	   if(udtSocket != null)
	  	       try {
	  	    	   udtSocket.write(data);
	  	       } 
	           catch (Exception e) {
	  	    	   LogUtil.error(TAG, "TCP output异常关闭了！！！！！！");
	  	    	   LogUtil.error(TAG, e);
	  		       e.printStackTrace();
	           }
	    }
	    
	    /**
	     * Cleared by close; the loop checks it only between packets, so a thread blocked in read
	     * stays there until read returns or throws.
	     */
	    boolean  receiving = true;
	    private void startReceiving(final Handler handler) {
	    	   LogUtil.info(TAG, "UDT_Socket receive启动成功！！！！！！！！！");
	            new Thread() {
	                    public void run() {
	                    	try {
	                    	        while (receiving) { 
	                                    // A new 1500-byte buffer per packet; the largest use is a
	                                    // 25-byte video header plus a 1400-byte body, 1425 bytes.
	                                    byte[]  buffer = new byte[1500];
	                                    byte[]  data    = null;
	                            	    int    dataLength = 0;
	                                    // The opcode is buffer[0]; an opcode that matches no case
	                                    // is ignored, and the next iteration reads the following
	                                    // byte as a new opcode.
	                                    udtSocket.read(buffer, 0, 1);  // opcode
	                                    
	                                    int  tag = buffer[0] & 0xFF;
	                                    switch (tag) {
	                                       case 50: { // 交互指令
	                                    	       LogUtil.info(TAG, "进入交互协议！");
	                                                refreshActivity();
	                                                // The control header is 8 bytes in all, the opcode
	                                                // plus these 7, and the body length is the unsigned
	                                                // short at buffer[1..2].
	                                                udtSocket.read(buffer, 1, 7); // 读取包头
	                                               
	                                                dataLength = PacketParser.readUnsignedShort(buffer, 1);
	                                                LogUtil.info(TAG, "读取包头成功！dataLength="+dataLength);
	                                                // Only bodies of 1 to 1400 bytes are read; for
	                                                // example a length of 300 fills buffer[8..307].
	                                                // Other lengths are logged and the body is not read.
	                                                if (dataLength > 0&&dataLength <= 1400) {
	                                                    udtSocket.read(buffer, 8, dataLength);
	                                                    LogUtil.info(TAG,"读取包体成功！！！");
	                                                    
	                                                    // A null result from parseResponse skips the packet
	                                                    // without ending the loop.
	                                                    JSONObject  jsonObject = PacketCodec.parseResponse(buffer,8, dataLength);
	                                                    if (jsonObject == null) {
	                                                        LogUtil.warn(TAG, "解析从来jsonObject为空！");
	    							                        break;
	    						                       }
	                                                    
	                                                    // JSONObject.getString throws when the key is
	                                                    // absent, and that exception reaches the outer
	                                                    // catch, closing this transport.
	                                                    String type     = jsonObject.getString("type"); 
	                                                    LogUtil.info(TAG, "type=="     + type+",len==" + dataLength);
	                                                  
	                                                    if(type==null)
	                                                    	break;
	                                                    
	                                                    if (type.equals("connect")){
	                                   	                         LogUtil.info(TAG, "收到中转服务器回应，拿到PPS,SPS");
	                                    		        	     // Repeated connect replies are ignored once the
	                                    		        	     // first one has been handled.
	                                    		        	     if(connectReceived)  break;
	    		                                          
	    		                                    	     connectReceived = true;
	    		                                    	     
	                                                         // These five keys are required; if any is missing,
	                                                         // getString or getInt throws and the receive loop
	                                                         // ends through its catch.
	                                                         String  pps    =  jsonObject.getString("pps");
	                                                         String  sps    =  jsonObject.getString("sps");
	                             				                 int        width   =  jsonObject.getInt("width");
	                             				                 int        height  =  jsonObject.getInt("height");
	                             				                 int        timeGap =  jsonObject.getInt("timeGap");
	                             						        
	                             				                 int     video_playback = 0;
	                             				                 int     playbackGap = 0;
	                             				                 String playBackTime = "";
	                             				                 
	                             				                 // Optional keys are read in order, and the first
	                             				                 // missing one skips the rest. For example,
	                             				                 // video-playback 1 with no playbackGap leaves
	                             				                 // video_playback 1, playbackGap 0 and playBackTime
	                             				                 // empty. bitRate is tried only when all three are
	                             				                 // present.
	                             				                 try{
	                             				                	video_playback = jsonObject.getInt("video-playback");
	                             				                	playbackGap = jsonObject.getInt("playbackGap");
	                             				                	playBackTime = jsonObject.getString("playback-initTime");
	                             				                	try{
	            							    						MediaActivity.bitRate = jsonObject.getInt("bitRate");
	            							    					} catch(Exception e){
	            							    						e.printStackTrace();
	            							    					}
	                             				                 } catch(Exception e){
	                             				                	e.printStackTrace();
	                             				                 }
	                             				                 
	                             						      // Sends the stream parameters to the Handler as
	                             						      // MSG_VIDEO_INFO; video-playback becomes a boolean
	                             						      // that is true for any nonzero value.
	                             						      Message  message = handler.obtainMessage();
	                             						      Bundle   b1 = new Bundle();
	                             				              b1.putString("pps", pps);
	                             				              b1.putString("sps", sps);
	                             				              b1.putString("playback-initTime", playBackTime);
	                             				              b1.putInt("width",  width);
	                             				              b1.putInt("height", height);
	                             				              b1.putInt("timeGap", timeGap);
	                             				              b1.putBoolean("video-playback",  video_playback != 0);  
	                             				              b1.putInt("playbackGap", playbackGap);  
	                             				              message.setData(b1);
	                             				              message.what = ControlConnection.MSG_VIDEO_INFO;
	                             				              handler.sendMessage(message);
	                            					    		    
	                                                         	// The startup request goes out only after the video
	                                                         	// info has been posted, and only on the first
	                                                         	// connect reply.
	                                                         	Map<String, String>  map = new HashMap<String, String>();
	                            						        map.put("type", "startup");
	                            						        
	                            						        send(PacketCodec.buildPacket(map));
	                            						        LogUtil.info(TAG, "发送startup！！！");
	                                   	                    }
	    									                else if(type.equals("control")){
	    									                	// A missing cmd throws into the outer catch;
	    									                	// matching uses contains, so close is tested first
	    									                	// and wins if a cmd holds both words.
	    									                	String  cmd = jsonObject.getString("cmd"); 
	    									                	LogUtil.info("Vine", "Vine-"+jsonObject.toString());
	    									                	
	    									                	if(cmd.contains("close")){
	    									                		// Closes this UdpTransport; unlike the TCP loop, no
	    									                		// Handler message is posted, and the loop stops at
	    									                		// its next check of receiving.
	    									                		close();
	    									                	}
	    									                	else if(cmd.contains("deviceState")){
	                                                              try{
	       							    					  	        // Stores the reported bit rate in the static
	       							    					  	        // MediaActivity.bitRate; a missing or non-integer
	       							    					  	        // value is printed and ignored.
	       							    					  	        int  bitRate = jsonObject.getInt("bitRate");
	       							    					  	        MediaActivity.bitRate = bitRate;
	       							    					  	        LogUtil.info("Vine", "Vine-"+bitRate);
	    							    					        } catch(Exception e){
	    							    						     e.printStackTrace();
	    							    						     LogUtil.info("Vine", "Vine-"+"异常了");
	    							    					        }
	    									                	}
	                          				               }
	                                             	      
	                               	          }
	                                   	      else
	                                   		        LogUtil.warn(TAG, "如果包提长度小于等于零或者大于1400，不读取本次数据");	 
	                              	          break;
	                                       }
	                                       
	     					               case 70:{ // 视频数据
	     					                           refreshActivity();
	                                                   // The video header is 25 bytes, the opcode plus
	                                                   // these 24, and the body length again sits at
	                                                   // buffer[1..2].
	                                                   udtSocket.read(buffer, 1, 24);  // 一次读完包头信息
	                                                   
	                             				       dataLength = PacketParser.readUnsignedShort(buffer, 1);
	                             				       if (dataLength <= 0||dataLength > 1400) {
	                             						     LogUtil.warn(TAG, "如果包提长度小于等于零或者大于1400，不读取本次数据");
	                             						     break;
	                             				       }
	                             						 udtSocket.read(buffer, 25, dataLength);	                             						 
	                             						 
	                                                     // A packet passes the start check only when bit 0 of
	                                                     // buffer[3] is clear and the unsigned short at
	                                                     // buffer[19..20] is 0. Failing packets are dropped
	                                                     // and the flag stays set, and once one passes every
	                                                     // later video packet is kept until the next start.
	                                                     if (awaitingKeyFrame) {
	    								                     int index = PacketParser.readUnsignedShort(buffer, 19);
	    								                     if ((buffer[3] & 0x01) != 0||index != 0){
	    								                     	break;
	    								                      }
	    								                     awaitingKeyFrame = false;
	                                                     }
	                                                     // Copies header and body together, so a body of 1000
	                                                     // bytes gives a 1025-byte array taken from
	                                                     // buffer[0..1024].
	                                                     data = new byte[25+dataLength];
	                                                     System.arraycopy(buffer, 0, data, 0, data.length);
	                                                     // 塞入媒体数据队列
	                                                     if(videoSink  !=  null){
	                                                    	// Fills while holding the lock of the queue's buffer
	                                                    	// object, so code that locks the same object cannot
	                                                    	// interleave with this fill.
	                                                    	synchronized(videoSink.getBuffer()){
	                                                           videoSink.fillBuffer(data);
	                                                    	}
	                                                     }
	                                                     break;
	                                                     
	                                       }
	                                     
	                            	     // Opcodes 90 and 91 are handled the same way, with an
	                            	     // 11-byte header and the body length at buffer[1..2]; no
	                            	     // activity refresh is done here.
	                            	     case 90:
	                                       case 91: { // 音频数据
	                                        	   udtSocket.read(buffer, 1, 10);
	                           					   dataLength = PacketParser.readUnsignedShort(buffer, 1);
	                           					   if (dataLength <= 0||dataLength > 1400) {
	                           						            LogUtil.warn(TAG, "如果包提长度小于等于零或者大于1400，不读取本次数据");
	                           							      break;
	                           					   }
	                           					   udtSocket.read(buffer, 11, dataLength);
	                           					   
	                           					   // Header plus body, so a body of 200 bytes gives a
	                           					   // 211-byte array.
	                           					   data = new byte[11+dataLength];
	                           					   System.arraycopy(buffer, 0, data, 0, data.length);
	                           					  // 塞入媒体数据队列
	                                               if(audioSink  !=  null){
	                                                	synchronized(audioSink.getBuffer()){
	                                                      audioSink.fillBuffer(data);
	                                                	}
	                                               }
	                     					      break;
	                     					}
	                                 }// switch  
	                              }// while
	              			}
	              			catch (Exception e) {
	              				// Any failure ends up here, including read errors, timeouts and
	              				// missing JSON keys: the transport is closed, then link_timeout is
	              				// posted with arg1 -10.
	              				LogUtil.error(TAG, e.toString());
	                            e.printStackTrace();
	                            close();
	                            LogUtil.error(TAG, "UDT接受数据异常了！！！！！！");
	                            Message  msg = handler.obtainMessage();
	                            msg.what = ITHKStatus.link_timeout;
	                            msg.arg1 = -10;
	                            handler.sendMessage(msg);
	              			}
	                  }
	            }.start();
	    }
	    
	    /**
	     * Clears the receive flag and closes only the NatPenetrator held in udtConnection; errors
	     * from that close are printed.
	     */
	    public void close() {
	    	  LogUtil.info(TAG, "关闭UDT Socket!!!!!!!");
	          receiving  =  false; 
	          try {
	        	  if(udtConnection  !=  null)
	        	      udtConnection.close();
	          } 
	          catch (Exception e1) {
					e1.printStackTrace();
			  }
	    }
	}
	
	/**
	 * TCP side of the transfer: the constructor connects, starts the receive loop and sends the
	 * connect request, and write serializes outgoing packets on this instance.
	 */
	class  TcpTransport{
		
	    /**
	     * Left null when the constructor's connect fails, which start reports as a failed start.
	     */
	    Socket                  socket; 
	    private  OutputStream   outputStream;
	    private  InputStream    inputStream;
	    /**
	     * Per instance, so each new start processes one connect reply afresh.
	     */
	    private  boolean        connectReceived = false;
	    FrameQueue             videoSink = FrameQueue.getInstance();
	    AudioPacketQueue      audioSink = AudioPacketQueue.getInstance();
	   
	    /**
	     * Field initializers run before the constructor body, so these values are already set when
	     * connect builds the request, and they are fixed at construction.
	     */
	    private  String  videoPlayback = UserInfoBean.getInstance().getVideoStatus();
	    private  String  playbackDate = UserInfoBean.getInstance().getPlayBackDate();
	    private  int     reserved = 0;
	    
	    /**
	     * Both catch blocks do the same thing. On any failure the socket is closed and set to
	     * null, which start treats as a failed start.
	     */
	    public  TcpTransport(int timeOut_period){
	    	    try{
	    	    	 connect(timeOut_period);
	    	    } 
	    	    catch(IOException e){
	    	    	try {
						// socket is assigned late in connect, so a failed Socket.connect leaves it
						// null and nothing is closed here.
						if(socket != null){
						   socket.close();
						   socket = null;
						}
					 } 
	    	    	 catch (IOException e1) {
						  e1.printStackTrace();
					 }
	    	    	 e.printStackTrace();
	    	    }
	    	    catch(Exception e){
	    	    	try {
						if(socket != null){
						   socket.close();
						   socket = null;
						}
					 } 
	    	    	catch (IOException e1) {
						 e1.printStackTrace();
					}
	    	    	e.printStackTrace();
	    	    }
	    }
	    
	        /**
	         * Runs only from the constructor and throws IOException on connect failure, which the
	         * constructor turns into a null socket.
	         */
	        private void connect(int timeOut_period) throws IOException { 
            	    Socket                  tempSocket = new  Socket();
            	    InetSocketAddress  inetSocketAddress = new InetSocketAddress(AppConfig.targetIp+"", AppConfig.targetPort);
            	    // Socket.connect waits at most timeOut_period ms and throws
            	    // SocketTimeoutException, an IOException, when that runs out.
            	    tempSocket.connect(inetSocketAddress, timeOut_period);
            	    // A read that blocks longer than networkTimeoutMs throws
            	    // SocketTimeoutException into the receive loop's catch, so a peer silent for
            	    // that long ends the link with link_timeout.
            	    tempSocket.setSoTimeout(AppConfig.networkTimeoutMs);
            	    
        			if (socket != null) {
        				LogUtil.info(TAG, "关闭旧的socket!!!!!!!!!!!!");
        				try {
        					if (outputStream != null) {
        						outputStream.close();
        						outputStream = null;
        					}
        					if (inputStream != null) {
        						inputStream.close();
        						inputStream = null;
        					}
        					socket.close();
        					socket = null;
        					SystemClock.sleep(1000);
        				} 
        				 catch (Exception e1) {

        				}
        			}
        			
        			// Set before the thread starts so its loop is entered; the streams are
        			// assigned first because the receive thread reads the inputStream field.
        			receiving = true;
        			socket   =   tempSocket;
        			outputStream = socket.getOutputStream();
        			inputStream = socket.getInputStream();
        			startReceiving(handler);
        			
                    // Connect request built after the receive thread is running, so the server's
                    // connect reply is handled by that loop.
                    Map<String, String>  myData = new HashMap<String, String>();
                    myData.put("type", "connect");
                    myData.put("protocol", "v2.0");
                    myData.put("identity", "client");
                    myData.put("umac", userInfo.getUMac());
                    myData.put("sid",  userInfo.getDevSid());
                    myData.put("link-type",   AppConfig.connectMode+"" );
                    myData.put("netType", NetworkUtil.getNetworkType(MediaActivity.activity)+"");
                    
        			myData.put("video-playback", videoPlayback);
        			myData.put("request-date", this.playbackDate);
        			
        			write(PacketCodec.buildPacket(myData));
	    }
	    
	    /**
	     * Synchronized on this TcpTransport and flushed after each packet; it does nothing while
	     * outputStream is null, and IOException is logged, not thrown.
	     */
	    synchronized public void write(byte[] data){
			try {
				if(outputStream != null){
				   outputStream.write(data);
				   outputStream.flush();
				}
			} 
			catch (IOException e) {
				LogUtil.error(TAG, "TCP output异常关闭了！！！！！！");
				LogUtil.error(TAG, e.toString());
				e.printStackTrace();
			}
		}
	    
		/**
		 * Volatile so a close from another thread is seen at the loop's next check. A read already
		 * blocked instead fails when close shuts the socket.
		 */
		volatile boolean  receiving = true;
		private void startReceiving(final Handler handler) {
			LogUtil.info(TAG, "TCP receive 启动了！！！！！！");
			new Thread() {
				public void run() {
					try {
						while (receiving) {  //  连接处于非中断状态
							     byte[] buffer = new byte[1500];
								 byte[] data = null;
								 int datalength = 0;
							     // Opcode byte; a value that matches no case is ignored, and the
							     // next byte is read as a new opcode.
							     readFully(buffer, 0, 1, inputStream); // 正常情况下始终读取的是1B
								 int type = buffer[0] & 0xFF;
								 switch (type) {   				    		
									   case 50: { // 交互指令 
										    refreshActivity();
					    					// Control header of 8 bytes, with the body length as
					    					// the unsigned short at buffer[1..2].
					    					readFully(buffer, 1, 7, inputStream);
					    					datalength = PacketParser.readUnsignedShort(buffer, 1);
					    					 // Bodies of 1 to 1400 bytes are read into
					    					 // buffer[8..]; other lengths are only logged.
					    					 if (datalength > 0&&datalength <= 1400){
					    						   readFully(buffer, 8, datalength, inputStream); //读包体
					    						   JSONObject   jsonObject = PacketCodec.parseResponse(buffer,8, datalength);
					    						   if (jsonObject == null) 
					    						       break;
					    						   
					    						   // Throws when type is absent, ending the loop
					    						   // through its catch.
					    						   String jsonType = jsonObject.getString("type");
					    						   LogUtil.info(TAG, "type===" + jsonType);
					    						   
					    						   if (jsonType.equals("connect")) {
					    							    LogUtil.info(TAG, "收到中转服务器回应，拿到PPS,SPS");
				    							    	// Only the first connect reply per instance is
				    							    	// handled; repeats are ignored.
				    							    	if (connectReceived) 
				    							    		   break;
				    							    	
			    							    	connectReceived = true;
			    							    	
					    							String  pps = jsonObject.getString("pps");
					    							String  sps = jsonObject.getString("sps");
					    							int     width = jsonObject.getInt("width");
					    							int     height = jsonObject.getInt("height");
					    							int     timeGap = jsonObject.getInt("timeGap");
					    							
                                                	int     video_playback = 0;
                                                	int     playbackGap = 0;
                                                	String playBackTime = "";
                                                	
                                                	// Same optional-key order as the UDT loop: the first
                                                	// missing key skips the rest, and bitRate is tried
                                                	// only when all three are present.
                                                	try{
                                                		video_playback = jsonObject.getInt("video-playback");
                                                		playbackGap  = jsonObject.getInt("playbackGap");
                                                		playBackTime = jsonObject.getString("playback-initTime");
	                             				       try{
	        							    				MediaActivity.bitRate = jsonObject.getInt("bitRate");
	        							    	           } 
	        							    	           catch(Exception e){
	        							    						e.printStackTrace();
	        							    		        }
					    							    
                                                	} 
                                                	catch(Exception e){
	                             				      e.printStackTrace();
	                             				     }


	                             				    // Posts MSG_VIDEO_INFO with the stream parameters,
	                             				    // then sends startup through write.
	                             				    Message  message = handler.obtainMessage();
	                             					Bundle   b1      = new Bundle();
	                 				                b1.putString("pps", pps);
	                 				                b1.putString("sps", sps);
	                 				                b1.putString("playback-initTime", playBackTime);
	                 				                b1.putInt("width", width);
	                 				                b1.putInt("height", height);
	                 				                b1.putInt("timeGap", timeGap);
	                 				                b1.putBoolean("video-playback", video_playback != 0);
	                 				                b1.putInt("playbackGap", playbackGap);
	                 						        
	                 				                message.setData(b1);
	                 				                message.what =  ControlConnection.MSG_VIDEO_INFO;
	                 				                handler.sendMessage(message);
	                 				                
		               						       Map<String, String>  map = new HashMap<String, String>();
		               						       map.put("type", "startup");
		               						        
					    						   write(PacketCodec.buildPacket(map));
					    					   }
									           else if(jsonType.equals("control")){
									        	    LogUtil.info(TAG, "收到中转服务器control!!!!!!!!!!!!");
									        	    String  cmd = jsonObject.getString("cmd"); 
									        	    LogUtil.info("Vine", "Vine-"+jsonObject.toString());
									        	    // Substring match, checked before deviceState; this
									        	    // path posts link_timeout through sendEmptyMessage,
									        	    // so arg1 is 0, unlike the -10 from the error path.
									        	    if(cmd.contains("close")){
									        		   LogUtil.info(TAG, "收到中转服务器close!!!!!!!!!!!!");
										        	   close();
										        	   handler.sendEmptyMessage(ITHKStatus.link_timeout);
										           }
									        	   else if(cmd.contains("deviceState")){
			    							    					   try{
			    							    						  int  bitRate = jsonObject.getInt("bitRate");
			    							    						  MediaActivity.bitRate = bitRate;
			    							    						  LogUtil.info("Vine", "Vine-"+bitRate);
			    							    					} 
			    							    					catch(Exception e){
			    							    						  e.printStackTrace();
			    							    						  LogUtil.info("Vine", "Vine-"+"异常了");
			    							    					}
										        	    	 
										         }
					    				    }
			    					    }
			    					    else
			    					    	 LogUtil.warn(TAG,"如果包提长度小于等于零或者大于1400，不读取本次数据");
	    							      
									      break;
									   }
									  	   
									   case 70: {  // 视频数据
										  
  					                        refreshActivity();
  					                        // Video header of 25 bytes; its body is read into
  					                        // buffer[25..].
  					                        readFully(buffer, 1, 24, inputStream);
  					                        
  					                        datalength = PacketParser.readUnsignedShort(buffer, 1);
  					                        if (datalength <= 0||datalength > 1400) {
  					                             LogUtil.warn(TAG, "如果包提长度小于等于零或者大于1400，不读取本次数据");
  					                        	 break;
  					                        }
  					                        
  					                        readFully(buffer, 25, datalength, inputStream);	                        
  					                        
  											// Same start check as the UDT loop: bit 0 of buffer[3]
  											// clear and the unsigned short at buffer[19..20] equal
  											// to 0.
  											if (awaitingKeyFrame) {
  												int index = PacketParser.readUnsignedShort(buffer, 19);
  												if ((buffer[3] & 0x01) != 0||index != 0)
  													break;
  												awaitingKeyFrame = false;
  											}
  											
  											// Header plus body copied as one array, so a body of
  											// 1000 bytes gives 1025 bytes.
  											data = new byte[25+datalength];
  											System.arraycopy(buffer, 0, data, 0, data.length);
  											// 塞入媒体数据队列
  									        if(videoSink != null){
  									           synchronized(videoSink.getBuffer()){
  									              videoSink.fillBuffer(data);
  									           }
  									        }
  											break;
  									   }
									   
									   // Audio opcodes 90 and 91 share this path with an 11-byte
									   // header. They do not refresh activity, but they still
									   // satisfy the socket read timeout.
									   case 90:
									        case 91: { // 音频数据
									             readFully(buffer, 1, 10, inputStream);
        	                                     datalength = PacketParser.readUnsignedShort(buffer, 1);
										         if (datalength <= 0||datalength > 1400) {
										    	     LogUtil.warn(TAG, "如果包提长度小于等于零或者大于1400，不读取本次数据");
										             break;
									             }
												 readFully(buffer, 11, datalength, inputStream);
												
												 if (type == 90)
												     LogUtil.info(TAG, "收到视频包体！！！！！！");
												 else
												     LogUtil.info(TAG, "收到音频包体！！！！！！");
												 data = new byte[11+datalength];
												 System.arraycopy(buffer, 0, data, 0, data.length);
												 // 塞入媒体数据队列
										         if(audioSink != null){
										            synchronized(audioSink.getBuffer()){
										            	audioSink.fillBuffer(data);
										            }
										         }
											     break;	
									        }
									  }//switch
           	                  }//while
						} 
						catch (Exception e) {
	    					    // Reached on read timeout, end of stream, socket close or a
	    					    // missing JSON key; close runs before link_timeout with arg1 -10
	    					    // is posted.
	    					    e.printStackTrace();
	    					    close();
	    					    LogUtil.error(TAG, "TCP接受数据异常了！！！！！！");
	    					    Message msg = handler.obtainMessage();
	    					    msg.what = ITHKStatus.link_timeout;
	    					    msg.arg1 = -10;
	    					    handler.sendMessage(msg);
						}
					}
			   }.start();
		}
	    
	    /**
	     * Calling it twice is harmless because each field is nulled after closing. A receive
	     * thread blocked in read then fails with an exception, so calling close from stop also
	     * ends in a link_timeout message with arg1 -10.
	     */
	    public  void    close() {
	    	   LogUtil.warn(TAG, "关闭TCP Socket!!!!!!!");
	           receiving = false; // 关闭接收指令
	          try{
	             if (outputStream != null) {
	            	   outputStream.close();
		               outputStream = null;
	             }
	             if (inputStream != null) {
		            inputStream.close();
		            inputStream = null;
	             }
	             if (socket != null  &&  !socket.isClosed()) {
		               socket.close();
		               socket = null;
	             }
	          } 
	          catch (Exception e) {
	        	  e.printStackTrace();
	          }
	    }
	    
	    /**
	     * Loops until exactly length bytes are stored from offset; for example length 7 served as
	     * reads of 4 and then 3 returns 7. It returns 0 without touching the buffer when the
	     * stream is null, and throws before reading when length exceeds 1500.
	     */
	    private int readFully(byte[] stores, int offset, int length,InputStream is) throws Exception {
    		if (is == null) {
				return 0;
			}
			int sum = 0;
			if(length > 1500){
				throw new IOException("readData length greater than 1500 bytes!");
			}
			while (sum < length) {
				int len = is.read(stores, offset + sum, (length - sum));
				// With at least one byte requested, InputStream.read blocks until data arrives or
				// returns -1 at end of stream, so this catches a closed peer.
				if (len <= 0) {
					throw new IOException("End of stream");
				}
				sum += len;
			}
			// Counted only after the full length has been read.
			totalBytesRead += sum;
			return sum;
	    }
	}
	
	/**
	 * 打洞 
	 * @param strUmac
	 */
	public void  punchHole(final String strUmac, final String ip, final int port){
		     // Runs on its own thread: it builds a body holding the given umac and the device sid,
		     // encodes it with type 67 into a UdtPacket addressed to ip and port, and hands it to
		     // udtConnection.
		     new Thread(){
		    	     public  void  run(){
		    	    	    LogUtil.info(TAG, "设备端收到打洞模块返回的IP以及端口号，开始尝试打洞！！！");
		    	    	    LogUtil.info(TAG, "当前线程数="+Thread.activeCount());
		    	    	    try {
		    	    	    	 Map<String, String> body = new HashMap<String, String>();
		     	                 body.put("umac", strUmac);
		     	                 body.put("sid",  userInfo.getDevSid());
		     	                 
		     	                 UdtPacket pack = new UdtPacket(com.solrinor.network.udt.PacketCodec.encodePacket(body, 67), ip, port);
		     	                 // The route key is the trimmed umac followed by C, so " ab12 "
		     	                 // becomes "ab12C". Any exception, including udtConnection still
		     	                 // being null before a UDT start, is only printed.
		     	                 udtConnection.sendRouted(strUmac.trim()+"C", pack, true);
		    	    	    } 
		    	    	    catch (Exception e) {
								  e.printStackTrace();
					        }
		    	    }
		     }.start();
	}
}
