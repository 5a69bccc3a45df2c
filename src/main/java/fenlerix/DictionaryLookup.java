package fenlerix;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class DictionaryLookup implements Runnable {
	/*---------------------------------------------------------------------------------------------------------------*
	 *	常量																													 *
	 *---------------------------------------------------------------------------------------------------------------*/
	public final static int STATUS_OK = 0;
	public final static int STATUS_FAILED = 1;
	public final static int STATUS_UNKNOWN_WORD = 2;
	public final static int STATUS_BUSY = 3;
	public final static int STATUS_NO_NETWORK = 4;
	public final static int STATUS_CANCELLED = 5;
	public final static int STATUS_EMPTY = 6;
	public final static int STATUS_MIXED = 7;
	public final static int STATUS_NOT_CONNECTED = 8;
	public final static int STATUS_REGISTER = 9;

	public final static int SMS_MODE_FIRST = 0;
	public final static int SMS_MODE_SECOND = 1;
	/*---------------------------------------------------------------------------------------------------------------*
	 *	变量																													 *
	 *---------------------------------------------------------------------------------------------------------------*/
	public static String wordUrl = null;
	public static String phoneUrl = null;
	public static String smsNumber = null;
	public static String smsTextFirst = null;
	public static String smsTextSecond = null;

	public static DictionaryLookup instance = null;
	public int step;
	public boolean cancelled;
	public boolean idle;
	public boolean waitingForChoice;
	public boolean confirmed;
	private String word; // 当前单词
	private boolean pending; // 是否有后台任务
	private boolean started; // 后台任务是否已经开始
	private boolean voice; // 当前是否查询发音
	private int smsType;
	private boolean running;

	/*---------------------------------------------------------------------------------------------------------------*
	 *	外部接口																											 *
	 *---------------------------------------------------------------------------------------------------------------*/
	public DictionaryLookup() {
		word = null;
		pending = false;
		started = false;
		voice = false;
		smsType = -1;
		DictionaryLookup.instance = this;
		this.running = true;
		this.idle = true;
	}

	public void stop() {
		this.running = false;
		synchronized (this) {
			notify();
		}
	}

	public int submit(String word, boolean voice) {
		if (word == null) {
			return STATUS_EMPTY;
		}
		if (word.length() == 0) {
			return STATUS_EMPTY;
		}
		if (this.pending) {
			return STATUS_BUSY;
		}
		// check encoding
		if (classifyEncoding(word) == -1) {
			return STATUS_MIXED;
		}

		synchronized (this) {
			cancelled = false;
			this.word = word;
			pending = true;
			this.voice = voice;
			started = true;
			notify();
			return STATUS_OK;
		}
	}

	public void run() {
		while (this.running) {
			synchronized (this) {
				if (!pending) {
					// Nothing to do
				} else if (voice) {
					// pronunciation query
					if (!started) {
						started = true;
					} else {
						if (lookupVoiceLocal() == STATUS_OK && cancelled == false) {
							// cache hit
							DictCanvas.instance.state = DictCanvas.MODE_MAIN;
							FenleRix.instance.showPendingCommand();
							DictCanvas.instance.repaint();
							DictCanvas.instance.serviceRepaints();
							DictCanvas.instance.loadAudio(word);
							DictCanvas.instance.playAudio();
						} else {
							int errorCode = lookupVoiceOnline();
							if (errorCode == STATUS_OK && cancelled == false) {
								DictCanvas.instance.state = DictCanvas.MODE_MAIN;
								FenleRix.instance.showPendingCommand();
								DictCanvas.instance.repaint();
								DictCanvas.instance.serviceRepaints();
								DictCanvas.instance.loadAudio(word);
								DictCanvas.instance.playAudio();
								DictStore.instance.savePhone(word,
										DictCanvas.audioBuffer,
										DictCanvas.audioLength);
							}

							else if (cancelled == false) {
								// status in the low 16 bits, reached step above
								DictCanvas.errorCode = errorCode
										| (step << 16);
								DictCanvas.instance.tick = 0;
								DictCanvas.instance.state = DictCanvas.MODE_ERROR;
								DictCanvas.instance.repaint();
								DictCanvas.instance.serviceRepaints();
							}
						}
						pending = false;
						started = false;
					}
				} else if (!started) {
					started = true;
				} else {
					if (lookupLocal() == STATUS_OK && cancelled == false) {
						// cache hit
						DictCanvas.instance.currentWord = word;
						if (DictCanvas.instance.loadEntries() == 1) {
							FenleRix.instance.showFuzzyTitle(word);
						} else {
							DictCanvas.instance.state = DictCanvas.MODE_MAIN;
							FenleRix.instance.showPendingCommand();
							DictCanvas.instance.repaint();
							DictCanvas.instance.serviceRepaints();
						}
					} else {
						int errorCode = lookupOnline();
						if (errorCode == STATUS_OK) {
							FenleRix.instance.setCaseSensitive(false);
						} else if (errorCode == STATUS_REGISTER) {
							FenleRix.instance.setCaseSensitive(true);
						}

						if (errorCode == STATUS_OK && cancelled == false) {
							DictCanvas.instance.currentWord = word;
							if (DictCanvas.instance.loadEntries() == 1) {
								FenleRix.instance.showFuzzyTitle(word);
							} else {
								DictCanvas.instance.state = DictCanvas.MODE_MAIN;
								FenleRix.instance.showPendingCommand();
								DictCanvas.instance.repaint();
								DictCanvas.instance.serviceRepaints();
							}
							DictStore.instance.saveEntry(word,
									DictCanvas.textBuffer,
									DictCanvas.textLength);
						}

						else if (cancelled == false) {
							// status in the low 16 bits, reached step above
							DictCanvas.errorCode = errorCode
									| (step << 16);
							DictCanvas.instance.tick = 0;
							DictCanvas.instance.state = DictCanvas.MODE_ERROR;
							DictCanvas.instance.repaint();
							DictCanvas.instance.serviceRepaints();
						}
					}
					pending = false;
					started = false;
				}
			}

			this.idle = true;

			// wait for next request and prevent busy waiting; one submitted since is taken at once
			synchronized (this) {
				try {
					if (!pending)
						wait();
					Thread.sleep(200);
				} catch (InterruptedException exc) {
				}
			}

		}
	}

	private HttpConnection openConnection(String url) throws Exception {
		// builds the gateway form of the URL; the result is not used
		new StringBuffer()
				.append("http://10.0.0.172:80")
				.append(url.substring(url.indexOf("dict.example:8080")
						+ "dict.example:8080".length()))
				.toString();

		HttpConnection connection = (HttpConnection) Connector.open(url,
				Connector.READ, true);
		connection.setRequestProperty("Connection", "Close");

		return connection;
	}

	private int lookupOnline() {
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		String url = wordUrl;
		int ch = 0, prevch = 0;
		int bufferSize = 0;
		step = 0;

		// check encoding
		int eLength = classifyEncoding(word);
		if (eLength == 1) { // use GB
			url += "terms=" + encodeQuery(word) + "&code=" + "Gb";
		} else { // use UTF-8
			url += "terms=" + encodeUtf8Escaped(word) + "&code=" + "China";
		}
		step++;

		System.out.println(url);
		try {
			step++;

			if (cancelled) {
				return STATUS_CANCELLED;
			}
			if (!waitForUserChoice()) {
				if (DictCanvas.instance.loadingStage == 4) {
					return STATUS_NOT_CONNECTED;
				} else {
					return STATUS_CANCELLED;
				}
			}
			DictCanvas.instance.loadingStage = 1;
			idle = false;
			// open socket
			httpConnection = openConnection(url);
			idle = true;
			step++;

			// get response code
			int r_code = httpConnection.getResponseCode();

			step++;

			// if not 200, return error code
			if (r_code != HttpConnection.HTTP_OK) {
				try {
					httpConnection.close();
				} catch (Exception e) {
				}
				return r_code;
			}
			step++;
			inputStream = httpConnection.openInputStream();
			step++;

			if (inputStream != null) {
				// reading
				step++;
				prevch = 0;
				DictCanvas.textLength = 0;
				bufferSize = 0;
				int maxBufferSize = DictCanvas.textBuffer.length;
				step++;
				step++;
				for (ch = inputStream.read(); ch != -1; ch = inputStream.read()) {
					bufferSize++;
					if (bufferSize % 2 == 0) {
						ch = (prevch & 0x00FF | ((ch & 0x00FF) << 8));
						if (bufferSize <= 2) {
							if (ch != 0xFEFF) { // BOM
								try {
									inputStream.close();
								} catch (Exception e) {
								}
								try {
									httpConnection.close();
								} catch (Exception e) {
								}
								return STATUS_UNKNOWN_WORD;
							}
						} else {
							DictCanvas.textBuffer[DictCanvas.textLength++] = (char) ch;
							if (DictCanvas.textLength >= maxBufferSize
									|| cancelled) {
								if (DictCanvas.growCharBuffer() == false
										|| cancelled) {
									try {
										inputStream.close();
									} catch (Exception e) {
									}
									try {
										httpConnection.close();
									} catch (Exception e) {
									}
									if (cancelled) {
										return STATUS_CANCELLED;
									} else {
										return STATUS_FAILED;
									}
								}
								maxBufferSize = DictCanvas.textBuffer.length;
							}
						}
					} else {
						prevch = ch;
					}
				}

				DictCanvas.textBuffer[DictCanvas.textLength] = 0;
				step++;
				try {
					inputStream.close();
				} catch (Exception e) {
				}
				step++;
				try {
					httpConnection.close();
				} catch (Exception e) {
				}
				httpConnection = null;

				// 分析结果
				if (DictCanvas.textLength == 0) {
					return STATUS_UNKNOWN_WORD;
				}

				if (DictCanvas.textBuffer[0] == 'U'
						&& DictCanvas.textBuffer[1] == 'n'
						&& DictCanvas.textBuffer[2] == 'k'
						&& DictCanvas.textBuffer[3] == 'n') {
					return STATUS_UNKNOWN_WORD;
				}

				if (DictCanvas.textBuffer[0] == 'R'
						&& DictCanvas.textBuffer[1] == 'e'
						&& DictCanvas.textBuffer[2] == 'g'
						&& DictCanvas.textBuffer[3] == 'i') {
					return STATUS_REGISTER;
				}
				return STATUS_OK;
			}
			try {
				httpConnection.close();
			} catch (Exception e) {
			}
			return STATUS_NO_NETWORK;
		} catch (Exception e) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) {
			}

			try {
				if (httpConnection != null) {
					httpConnection.close();
				}
			} catch (Exception ex) {
			}

			return STATUS_NO_NETWORK;
		}
	}

	private int lookupVoiceOnline() {
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		String url = phoneUrl;
		int ch = 0;
		int maxBufferSize = 0;
		step = 0;

		// only plain ASCII words are looked up here
		if (classifyEncoding(word) != 1) {
			return STATUS_UNKNOWN_WORD;
		}
		url += "terms=" + encodeQuery(word);
		step++;
		System.out.println(url);

		try {
			step++;

			if (cancelled) {
				return STATUS_CANCELLED;
			}
			if (!waitForUserChoice()) {
				if (DictCanvas.instance.loadingStage == 4) {
					return STATUS_NOT_CONNECTED;
				} else {
					return STATUS_CANCELLED;
				}
			}
			DictCanvas.instance.loadingStage = 1;
			idle = false;
			// open socket
			httpConnection = openConnection(url);
			idle = true;
			step++;

			// get response code
			int r_code = httpConnection.getResponseCode();

			step++;

			// if not 200, return error code
			if (r_code != HttpConnection.HTTP_OK) {
				try {
					httpConnection.close();
				} catch (Exception e) {

				}
				return r_code;
			}
			step++;
			inputStream = httpConnection.openInputStream();
			step++;

			if (inputStream != null) {
				// reading
				step++;
				DictCanvas.audioLength = 0;
				maxBufferSize = DictCanvas.audioBuffer.length;
				step++;
				for (ch = inputStream.read(); ch != -1; ch = inputStream.read()) {
					DictCanvas.audioBuffer[DictCanvas.audioLength++] = (byte) ch;
					if (DictCanvas.audioLength >= maxBufferSize || cancelled) {
						if (DictCanvas.growByteBuffer() == false || cancelled) {
							try {
								inputStream.close();
							} catch (Exception e) {
							}
							try {
								httpConnection.close();
							} catch (Exception e) {
							}
							if (cancelled) {
								return STATUS_CANCELLED;
							} else {
								return STATUS_FAILED;
							}
						}
						maxBufferSize = DictCanvas.audioBuffer.length;
					}
				}

				DictCanvas.audioBuffer[DictCanvas.audioLength] = 0;
				step++;
				try {
					inputStream.close();
				} catch (Exception e) {
				}
				step++;
				try {
					httpConnection.close();
				} catch (Exception e) {
				}
				httpConnection = null;

				// 分析结果
				if (DictCanvas.audioBuffer[0] == -1
						&& DictCanvas.audioBuffer[1] == -2
						&& DictCanvas.audioBuffer[2] == 'N'
						&& DictCanvas.audioBuffer[3] == 0) {
					return STATUS_UNKNOWN_WORD;
				}

				if (DictCanvas.audioBuffer[0] == -1
						&& DictCanvas.audioBuffer[1] == -2
						&& DictCanvas.audioBuffer[2] == 'U'
						&& DictCanvas.audioBuffer[4] == 'n'
						&& DictCanvas.audioBuffer[6] == 'k'
						&& DictCanvas.audioBuffer[8] == 'n') {
					return STATUS_UNKNOWN_WORD;
				}

				if (DictCanvas.audioBuffer[0] == -1
						&& DictCanvas.audioBuffer[1] == -2
						&& DictCanvas.audioBuffer[2] == 'R'
						&& DictCanvas.audioBuffer[4] == 'e'
						&& DictCanvas.audioBuffer[6] == 'g'
						&& DictCanvas.audioBuffer[8] == 'i') {
					return STATUS_REGISTER;
				}
				return STATUS_OK;
			}
			try {
				httpConnection.close();
			} catch (Exception e) {
			}
			return STATUS_NO_NETWORK;
		} catch (Exception e) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception ex) {
			}
			try {
				if (httpConnection != null) {
					httpConnection.close();
				}
			} catch (Exception ex) {
			}

			return STATUS_NO_NETWORK;
		}
	}

	// 在本地查询单词
	private int lookupLocal() {
		int recordID = DictStore.instance.search(word);
		if (recordID != -1) {
			int requiredSize = DictStore.instance.getExplainSize(recordID);
			while (true) {
				int bufferSize = DictCanvas.textBuffer.length;
				if (bufferSize >= requiredSize / 2) {
					int strLength = DictStore.instance.readExplain(recordID,
							DictCanvas.textBuffer);
					if (strLength > 0) {
						DictCanvas.textLength = strLength;
						return STATUS_OK;
					} else {
						DictCanvas.textLength = 0;
						return STATUS_UNKNOWN_WORD;
					}
				}
				if (DictCanvas.growCharBuffer() == false) {
					return STATUS_FAILED;
				}
			}
		}
		return STATUS_UNKNOWN_WORD;
	}

	// 在本地查询发音
	private int lookupVoiceLocal() {
		String phoneName = DictStore.instance.readPhoneName();
		if (phoneName != null && word.compareTo(phoneName) == 0) {
			int requiredSize = DictStore.instance.getPhoneDataSize();
			while (true) {
				int bufferSize = DictCanvas.audioBuffer.length;
				if (bufferSize >= requiredSize) {
					int strLength = DictStore.instance
							.readPhoneData(DictCanvas.audioBuffer);
					if (strLength > 0) {
						DictCanvas.audioLength = strLength;
						return STATUS_OK;
					} else {
						DictCanvas.audioLength = 0;
						return STATUS_UNKNOWN_WORD;
					}
				}
				if (DictCanvas.growByteBuffer() == false) {
					return STATUS_FAILED;
				}
			}
		}
		return STATUS_UNKNOWN_WORD;
	}

	/**
	 * @return 1 if only ASCII, 0 if no ASCII, -1 if mixed or empty
	 */
	private int classifyEncoding(String string) {
		boolean containsGb = false;
		boolean containsUtf8 = false;
		for (int index = string.length() - 1; index >= 0; index--) {
			char ch = string.charAt(index);
			if (ch >= 0 && ch < 128) {
				containsGb = true;
				continue;
			}
			containsUtf8 = true;
		}
		if (containsGb && !containsUtf8) {
			return 1;
		} else if (!containsGb && containsUtf8) {
			return 0;
		}
		return -1;
	}

	private String encodeUtf8Escaped(String string) {
		StringBuffer stringBuffer = new StringBuffer();
		int index = 0;
		for (int length = string.length(); index < length; index++) {
			char ch = string.charAt(index);
			if (ch >= '\u0001' && ch <= '\u007f') {
				appendHexByte(stringBuffer, (byte) ch);
			} else if (ch > '\u07ff') {
				appendHexByte(stringBuffer, (byte) (0xe0 | ch >> 12 & 0xf));
				appendHexByte(stringBuffer, (byte) (0x80 | ch >> 6 & 0x3f));
				appendHexByte(stringBuffer, (byte) (0x80 | ch & 0x3f));
			} else {
				appendHexByte(stringBuffer, (byte) (0xc0 | ch >> 6 & 0x1f));
				appendHexByte(stringBuffer, (byte) (0x80 | ch & 0x3f));
			}
		}

		return stringBuffer.toString();
	}

	private String encodeQuery(String string) {
		int length = string.length();
		StringBuffer stringBuffer = new StringBuffer();

		for (int index = 0; index < length; index++) {
			char character = string.charAt(index);
			switch (character) {
			case ' ':
				stringBuffer.append("%20");
				break;
			case '?':
				stringBuffer.append("%3F");
				break;
			default:
				stringBuffer.append(character);
			}
		}
		return stringBuffer.toString();
	}

	// appends 'z' followed by two upper-case hex digits
	private void appendHexByte(StringBuffer stringBuffer, byte byte0) {
		int n = byte0 & 0xff;
		stringBuffer.append('z');
		char ch = (char) (n / 16);
		stringBuffer.append(ch > '\t' ? (char) (ch + '7') : (char) (ch + '0'));
		ch = (char) (n % 16);
		stringBuffer.append(ch > '\t' ? (char) (ch + '7') : (char) (ch + '0'));
	}

	public int getState() {
		return 0;
	}

	private boolean waitForUserChoice() {
		int index = pendingChoice();
		if (index > 0) {
			waitingForChoice = true;
			FenleRix.instance.playSound(index);
			while (waitingForChoice) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}
			if (!confirmed) {
				return false;
			} else {
				DictCanvas.instance.loadingStage = 4;
				return true;
			}
		} else {
			return true;
		}
	}

	private int pendingChoice() {
		return 0;
	}

	public void onStart() {
	}

	public void request(int smsType) {
		if (this.smsType == -1) {
			this.smsType = smsType;
		}
		sendSms();
	}

	public int sendSms() {
		String url = new StringBuffer().append("sms://").append(smsNumber)
				.toString();

		MessageConnection connection = null;
		boolean c = false;
		try {
			connection = (MessageConnection) Connector.open(url);
			TextMessage textMessage = (TextMessage) connection
					.newMessage(MessageConnection.TEXT_MESSAGE);
			textMessage.setAddress(url);
			if (smsType == SMS_MODE_FIRST) {
				textMessage.setPayloadText(smsTextFirst);
				c = true;
			} else if (smsType == SMS_MODE_SECOND) {
				textMessage.setPayloadText(smsTextSecond);
				c = true;
			}
			if (c) {
				connection.send(textMessage);
			}
		} catch (Exception e) {
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
		smsType = -1;

		return 0;
	}
}
