/*
 * Signs a trusted-application binary from the command line. main reads paired "-option value"
 * arguments, resolves the input and output paths, then picks a signing route from build
 * environment variables and the runtype. With no official-build variable, or on some fallbacks, it
 * hands the job to LocalSigning. Otherwise it runs an external Python signing script, or runs a
 * shell signing script with a per-build key and certificate. For that key route, makeKeyAndCsr
 * first creates requests, then sendCSRToServer trades them over a socket for certificates written
 * beside the keys. Client identity is read once into static fields for the error reporters;
 * argument errors exit with status 2 and runtime failures with 1.
 */
package stc.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class SecureBootSign {
	
	/**
	 * Prefix for the Python script and its XML config; it ends with a separator so file names can
	 * be appended directly.
	 */
	private static String workPath = System.getenv("TA_SECTOOLS_PATH") + File.separator;
	private static String mVersion = "samsungTAsigner.jar 20200904 - ";
	/**
	 * Replaced by readDenyList's result in the tzapp route; input file names listed there are not
	 * signed by that route.
	 */
	private static ArrayList<String> mDenyListforQC = new ArrayList<String>();
	/**
	 * Base for the error-report URLs built in Error and Error2; it is the empty string when the
	 * variable is unset.
	 */
	static String ServerPath = Objects.requireNonNullElse(System.getenv("TA_SERVER_PATH"), "");
	/**
	 * ip, macAddr and triggerID are filled once at the start of main, then posted by Error and
	 * Error2 and printed by errorPrintInfo.
	 */
	private static String ip = "";
	private static String macAddr = "";
	private static String triggerID = "";

	private static int TryCnt = 21;
	/**
	 * Set only on official runs, true when the variable reads "true" in any letter case; it
	 * decides which value goes into the key requests.
	 */
	private static boolean mIsOfficial = false;

	/****************************************************************************/
	// Error 발생시 클라이언트 PC의 IP 주소를 출력함.
	/****************************************************************************/
	public static void errorPrintInfo()	{

		if (ip != null)	
			System.out.println(mVersion + "[error info] IP : " + ip);

		if (macAddr != null)
			System.out.println(mVersion + "[error info] MAC : " + macAddr);
		
	}
	public static void main(String[] args)	throws IOException 
	{
		long startnow = System.currentTimeMillis();
		String userDir = System.getProperty("user.dir");
		// Separator used to split the output path into its directory and file name.
		String dirFlag = RegisteryListRead.getDirFlag();
		String runtype = null;
		String model = null;
		String input = null;
		String output = null;
		String conf_bin = null;
		String conf_txt = null;
		String conf_str = null;
		String certificate = null;
		String saveFileName = null;
		String errMsg = null;
		String serverTest = null;
		File inputFile = null;

		// Identity is read before argument parsing so errorPrintInfo already has values if parsing
		// fails.
		try { ip = RegisteryListRead.getAddress("ip");
			  macAddr = RegisteryListRead.getAddress("macAddr");
			  triggerID = RegisteryListRead.getTriggerID();
			  if (ClientVersion.getDebugModeFlag()) {
				  System.out.println("[debug mode] ip : " + ip);
				  System.out.println("[debug mode] mac : " + macAddr);
				  System.out.println("[debug mode] OS : " + System.getProperty("os.name"));
			  }

			  // j always indexes the value that follows the option at i.
			  int j= 0;

			  // Arguments are expected as "-option value" pairs. Every index is visited, but only
			  // even indexes are checked as option names, and values are read through j; for
			  // "-runtype X -model Y", i=0 and i=2 are options while X and Y sit at odd indexes.
			  for (int i=0; i<args.length;i++) {
				  j = i+1;
				  if (args[i].toLowerCase().equals("-runtype")) {
					  // An option given as the last argument has no value, so the run stops before
					  // args[j] would go out of range.
					  if (j == args.length) {
						  errMsg = "There is no " + args[i].replaceAll("-", " ");
						  System.exit(2);
					  }
					  // nameCheck refuses a value that is itself a known option, so "-runtype
					  // -model M" stops here instead of taking "-model" as the runtype.
					  if (!args[j].equals("") & args[j] != null  & nameCheck(args[j])) {
						  runtype = args[j];
						  System.out.println("signing : runtype -> " + runtype);
					  } else {
						  errMsg = "There is no runtype!!";
						  System.out.println("Please read this page : " + ManifestRead.getFAQUrl());
						  System.exit(2);
					  }
				  } else if (args[i].toLowerCase().equals("-model")) {
					  if (j == args.length) {
						  errMsg = "There is no " + args[i].replaceAll("-", " ");
						  System.exit(2);
					  }
					  if (!args[j].equals("") & args[j] != null & nameCheck(args[j])) {
						  model = args[j];
						  System.out.println("signing : model -> " + model);
					  } else {
						  errMsg = "There is no model!!";
						  System.out.println("\u203B Please read this page : " + ManifestRead.getFAQUrl());
						  System.exit(2);
					  }
				  } else if (args[i].toLowerCase().equals("-input")) {
					  if (j == args.length) {
						  errMsg = "There is no " + args[i].replaceAll("-", " ");
						  System.exit(2);
					  }
					  if (!args[j].equals("") & args[j] != null & nameCheck(args[j])) {
						  input = args[j];
						  System.out.println("signing : inputfile -> " + input);
					  } else {
						  errMsg = "There is no input binary. Please check your build error on upper side log at first";
						  System.out.println("\u203B Please read this page : " + ManifestRead.getFAQUrl());
						  System.exit(2);
					  }
				  } else if (args[i].toLowerCase().equals("-output")) {
					  if (j == args.length) {
						  errMsg = "There is no " + args[i].replaceAll("-", " ");
						  System.exit(2);
					  }
					  if (!args[j].equals("") & args[j] != null & nameCheck(args[j])) {
							output = args[j];
							System.out.println("signing : outputfile -> " + output);
					  } else {
							errMsg = "There is no output file!!";
							System.out.println("\u203B Please read this page : " + ManifestRead.getFAQUrl());
							System.exit(2);
					  }
				  } else if (args[i].toLowerCase().equals("-output")) {
					  if (j == args.length) {
						  errMsg = "There is no " + args[i].replaceAll("-", " ");
						  System.exit(2);
					  }
					  if (!args[j].equals("") & args[j] != null & nameCheck(args[j])) {
							output = args[j];
							System.out.println("signing : outputfile -> " + output);
					  } else {
							errMsg = "There is no output file!!";
							System.out.println("\u203B Please read this page : " + ManifestRead.getFAQUrl());
							System.exit(2);
					  }
				  }

				  // illegal argument
				  if((args[i].substring(0,1).equals("-")) & i%2==0) {
					  if (nameCheck(args[i])) {
						  errMsg = "Check option names : " + args[i];
						  System.exit(2);
					  }
				  }

			  }

			  // runtype error handling
			  if (runtype == null) {
				  errMsg = "Please check your runtype";
				  System.exit(2);
			  }

			  // model error handling
			  if (model == null) {
				  errMsg = "Please check your model";
				  System.exit(2);
			  }

			  if (input != null) {
				  // Relative paths are resolved against the working directory before the existence
				  // check.
				  String file_path = FileUtil.getCanonicalPath(input, userDir);
				  if ( FileUtil.isExists(file_path) )
				  {
					  inputFile = new File(file_path);
				  }
				  else {
					  errMsg = "There is no input binary. Please check your build error on upper side log at first";
					  System.out.println("\u203B Please read this page : " + ManifestRead.getFAQUrl());
					  System.exit(2);
				  }
			  }
			  else {
					errMsg = "Please check your input";
					System.out.println("\u203B Please read this page : " + ManifestRead.getFAQUrl());
					System.exit(2);
			  }

			  if (output != null) {
				  String file_path = FileUtil.getCanonicalPath(output, userDir);
				  // Only the parent directory has to exist; with "/" as dirFlag,
				  // "/home/sign/out.bin" checks "/home/sign".
				  String dir = file_path.substring(0, file_path.lastIndexOf(dirFlag));
				  if ( FileUtil.isExists(dir) ) {
					  String saveFile = file_path.substring(file_path.lastIndexOf(dirFlag) + 1);
					  saveFileName = file_path;

				  } else {
					 errMsg = "There is no output file directory!!";
					 System.out.println("\u203B Please read this page : " + ManifestRead.getFAQUrl());
					 System.exit(2);
				  }

			  }
			  else {
				  errMsg = "Please check your output";
				  System.exit(2);
			  }
		}catch (Exception e) {
			System.out.println("error : "  + e.getMessage());
			errorPrintInfo();
			System.exit(1);
		}

		// When this variable is absent the run is local; its value only sets mIsOfficial.
		String officialBuild = System.getenv("QB_AP_CI_BUILD_OFFICIAL");

		if (officialBuild == null){ // Local signing
			System.out.println("This is Local signing for TA");
			LocalSigning signer = new LocalSigning(model, runtype, input, output);
			signer.start();
		} else {
			mIsOfficial = "true".equals(officialBuild.toLowerCase());
			String modelKeyName = System.getenv("SEC_BUILD_CONF_MODEL_SIGNING_NAME");
			// This stays true unless a branch below takes the binary, and a run that ends with it
			// still true exits with status 1.
			boolean isSBSigning = true;

			// The official route needs the model to equal the build's signing model name. A
			// different model goes to local signing only when it carries the prefix tested below;
			// otherwise the run ends at the final check.
			if(runtype.contains("tzapp")) { // Official : runtype contains tzapp, modelKeyName equals model
				if (modelKeyName.equals(model)) {
					// The deny list sits in the common build directory; readDenyList ends the run
					// itself if the file is missing.
					mDenyListforQC = readDenyList(System.getenv("TA_COMMON_BUILD_DIR") + File.separator + "denyList");

					// Only the bare file name is compared. A listed binary leaves isSBSigning true
					// and so exits with status 1.
					if (!mDenyListforQC.contains(inputFile.getName())) {
						String keyPubMagic = System.getenv("SEC_BUILD_CONF_SECURE_SYSTEM_SYSMAGIC");

						isSBSigning = false;
						try
						{
							String sectoolsPath = workPath + "sectools.py";
							String secConfigPath = workPath + "lahaina_secimage.xml";
							File outputFile = new File (output);

							// Canonical paths are passed so the script does not depend on the
							// working directory of the child process.
							String commands[] = {"python", sectoolsPath, "secimage", "-i", inputFile.getCanonicalPath(), "-c", secConfigPath, "-o", outputFile.getCanonicalPath(), "-s"};

							ProcessBuilder builder = new ProcessBuilder(commands);
							builder.redirectErrorStream(true);
							// Script output is discarded, so only the exit code decides success,
							// and a failure shows just "<script> failed".
							builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
							Process pp = builder.start();
							if (pp.waitFor() != 0)
								throw new IOException(sectoolsPath + " failed");
						} catch (Exception e) {
							System.out.println(mVersion + "error : " + e.getMessage());
							e.printStackTrace();
							errorPrintInfo();
							System.exit(1);
						}

						long endnow = System.currentTimeMillis();
						System.out.println(mVersion + "signing : TA elapsed : " + (endnow - startnow));
					}
				} else if (model.contains("QSEE_")) { // Local : runtype contains tzapp, modelKeyName != model
					isSBSigning = false;
					System.out.println("This is Local signing for TA");
					LocalSigning signer = new LocalSigning(model, runtype, input, output);
					signer.start();
				}
			} else if (runtype.contains("ss_teegris_ta")) {
				isSBSigning = false;
				// The signing script and the per-build key folders are looked up under this
				// class-path root.
				String currentPath = ClassLoader.getSystemClassLoader().getResource(".").getPath();
				System.out.println(mVersion + currentPath);
				try {
					System.out.println(mVersion + "This is TA signing for TEEgris.");

					String chipVendor = System.getenv("SEC_AP_CHIP_VENDOR");
					String chipName = System.getenv("SEC_RIL_CHIPNAME");
					String modelName = System.getenv("SEC_BUILD_CONF_SECURE_ARG_NAME");
					String qbId = System.getenv("SEC_QUICKBUILD_ID");
					String rpStr = System.getenv("SEC_BUILD_CONF_SECURE_SYSTEM_SYSMAGIC");

					System.out.println(mVersion + "-" + chipVendor + "," + modelName);

					// The last three characters give the number passed with -r. For example,
					// "...005" parses to 5 and selects the longer command with "-t SEC3 -r 5",
					// while 0 selects the shorter one.
					String rp = rpStr.substring(rpStr.length()-3, rpStr.length());
					File outputFile = new File (output);

					// The third underscore-separated part of the model, lowercased, names the key
					// folder: "A_B_Foo_Ta" splits into A, B and Foo_Ta, giving "foo_ta". A model
					// with fewer than two underscores throws here and the run exits with 1.
					String keyName = model.split("_", 3)[2].toLowerCase();
					// If a folder named after the build ID already exists, the keys and
					// certificates from an earlier run of the same build are reused, and both
					// creation and the server exchange are skipped.
					if (new File(currentPath + File.separator + qbId).exists()) {
						System.out.println(mVersion + rp);
						System.out.println(mVersion + "Key & CSR files are exist already!!");
					} else {
						// Unofficial runs put a fixed marker into the requests; official ones use
						// the signer version name.
						String dcField = "UNOFFICIAL_BUILD_MODEL";
						if(mIsOfficial)
							dcField = System.getenv("SEC_BUILD_CONF_SIGNER_VERSION_NAME");
						makeKeyAndCsr(currentPath, qbId, dcField, chipName);
						sendCSRToServer(currentPath, qbId, chipName, modelName);
					}

					String scriptPath = currentPath + "sign_file.sh";
					// sendCSRToServer writes cert.pem into qbId/<type>, so the certificate is
					// found only when keyName equals one of its type names.
					String certPath = currentPath + qbId + File.separator + keyName + File.separator + "cert.pem";
					String keyPath = currentPath + qbId + File.separator + keyName + File.separator + "private" + File.separator + "key.pem";

					// Non-numeric trailing characters throw here, and the run exits with status 1.
					int intRp = Integer.parseInt(rp);
					if (intRp > 0) {
						String commands[] = {scriptPath, "-t", "SEC3", "-r", Integer.toString(intRp), "-c", certPath, "-k", keyPath, inputFile.getCanonicalPath(), outputFile.getCanonicalPath()};
						ProcessBuilder builder = new ProcessBuilder(commands);
						builder.redirectErrorStream(true);
						builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
						Process pp = builder.start();
						if (pp.waitFor() != 0)
							throw new IOException(scriptPath + " failed");
					} else {
						String commands[] = {scriptPath, "-c", certPath, "-k", keyPath, inputFile.getCanonicalPath(), outputFile.getCanonicalPath()};
						ProcessBuilder builder = new ProcessBuilder(commands);
						builder.redirectErrorStream(true);
						builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
						Process pp = builder.start();
						if (pp.waitFor() != 0)
							throw new IOException(scriptPath + " failed");
					}
				} catch ( Exception e) {
					e.printStackTrace();
					errorPrintInfo();
					System.exit(1);
				}
			} else if (runtype.contains("ss_teegris_dl_ta")) { // Downloadable TA signing for TEEgris
				isSBSigning = false;
				System.out.println("This is Downloadable TA signing for TEEgris with ss_teegris_dl_ta");
				LocalSigning signer = new LocalSigning(model, runtype, input, output);
				signer.start();
			}

			// Runtypes that match no branch, denied binaries and unmatched models all end here.
			if (isSBSigning) {
				// 퍼블릭 서명이 아닐경우에는 바로 종료
				System.out.println("This is not Samsung TA signing.");
				System.exit(1);
			}
		}
	}


	/** denyList file management */
	private static ArrayList<String> readDenyList(String filePath) {
		// Keeps every line exactly as read, blanks included. A missing or unreadable file exits
		// the program with status 1 instead of returning an empty list.
		String taName = "";
		ArrayList<String> denyList = new ArrayList<String>();
		File file = new File(filePath);
		if(file.exists())
		{
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(file));
				while( (taName = in.readLine()) != null)
					denyList.add(taName);
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("readDenyList failed to read buffer.");
				System.exit(1);
			}finally {
				// Failing to close the reader is treated like a read failure and also exits.
				try {
					if(in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
					System.err.println("readDenyList failed to close buffer.");
					System.exit(1);
				}
			}
		} else {
			System.err.println("DenyList does not exist.");
			System.exit(1);
		}
		return denyList;
	}


	/**
	 * Adds client identity and errMsg to the caller's multipart entity and posts it to the error
	 * endpoint. The httppost argument is replaced, so only httpclient and reqEntity are used. The
	 * method then prints the response status, the usage text and the client identity.
	 */
	public static void Error(HttpClient httpclient, HttpPost httppost, MultipartEntity reqEntity, String errMsg)		throws IOException
	{
		reqEntity.addPart("ip", new StringBody(ip));
		reqEntity.addPart("macAddr", new StringBody(macAddr));
		reqEntity.addPart("errMsg", new StringBody(errMsg));
		reqEntity.addPart("triggerID", new StringBody(triggerID));

		httppost = new HttpPost(ServerPath + "/STServer/webApp/Certificate/ClientError/");
		httppost.setEntity(reqEntity);
		HttpResponse response = httpclient.execute(httppost);
		System.out.println("error : " + response.getStatusLine().toString());
		System.out.println("");
		System.out.println("[ex]");
		System.out.println("java -jar samsungTAsigner.jar -runtype ss_exynos_all -model GT-I9300_EUR_XX -input unsigned.bin -output signed.bin");
		System.out.println("[basic option]");
		System.out.println("  -runtype     sign runtype (ex: ss_sign_all, ss_exynos_all)");
		System.out.println("  -model\t   sign modelname (ex: GT-I9300_EUR_XX, GT-I9250_EUR_XX)");
		System.out.println("  -input       input filename( ex : boot.bin, /home/sign/boot.bin, ../../boot.bin)");
		System.out.println("  -output      output filename( ex : signed_boot.bin, /home/sign/signed_boot.bin, ../../signed_boot.bin)");
		System.out.println("[extended option]");
		System.out.println("  -conf_str    string config (ex: -conf_str SW_ID=0x0002, )");
		System.out.println("  -conf_bin    binary config file (ex: -conf_bin config.bin, -conf_bin /home/sign/config/config.bin, -conf_bin ../../config.bin)");
		System.out.println("  -conf_txt    txt config file (ex: -conf_txt config.txt, -conf_txt /home/sign/config/config.txt, -conf_txt ../../config.txt)");

		errorPrintInfo();
	}

	/**
	 * Sends the same report as Error but prints no usage text.
	 */
	public static void Error2(HttpClient httpclient, HttpPost httppost, MultipartEntity reqEntity, String errMsg)		throws IOException	{
		reqEntity.addPart("ip", new StringBody(ip));
		reqEntity.addPart("macAddr", new StringBody(macAddr));
		reqEntity.addPart("errMsg", new StringBody(errMsg));
		reqEntity.addPart("triggerID", new StringBody(triggerID));

		httppost = new HttpPost(ServerPath + "/STServer/webApp/Certificate/ClientError/");
		httppost.setEntity(reqEntity);
		HttpResponse response = httpclient.execute(httppost);
		System.out.println("error : " + response.getStatusLine().toString());

		errorPrintInfo();
	}



	/**
	 * Returns false for the known option names in any letter case and true for anything else. main
	 * uses true both to accept a value and to reject an unknown option.
	 */
	public static boolean nameCheck(String value) {
		if (value.toLowerCase().equals("-runtype")) return false;
		if (value.toLowerCase().equals("-model")) return false;
		if (value.toLowerCase().equals("-input")) return false;
		if (value.toLowerCase().equals("-output")) return false;
		if (value.toLowerCase().equals("-conf_str")) return false;
		if (value.toLowerCase().equals("-conf_bin")) return false;
		if (value.toLowerCase().equals("-conf_txt")) return false;
		if (value.toLowerCase().equals("-debug")) return false;
		if (value.toLowerCase().equals("-st")) return false;
		return true;
	}

	/**
	 * Creates one key and request per type in typeList, in order, each by a separate script run.
	 */
	private static void makeKeyAndCsr(String basePath, String qbId, String modelName, String chipsetName) {
		String scriptPath = basePath + "create_request.sh";
		String[] typeList = {"samsung_ta", "samsung_drv", "lsi_wv"};
		for (int i = 0; i < typeList.length; i++) {
			// The modelName parameter receives main's dcField value, not the model argument.
			String[] command = {scriptPath, "-m", modelName, chipsetName, typeList[i],  typeList[i], "ALL", qbId};
			for (int j = 0; j < command.length; j++) {
			 	System.out.print(command[j] + " ");
			}
			System.out.println();
			ProcessBuilder builder = new ProcessBuilder(command);
			builder.redirectErrorStream(true);
			try {
				Process pp = builder.start();
				BufferedReader br = new BufferedReader(new InputStreamReader(pp.getInputStream()));
				String line = null;
				StringBuffer readBuf = new StringBuffer();

				// Output is drained before waitFor so the child cannot stall on a full pipe;
				// stderr is merged into the same stream.
				while( (line = br.readLine()) != null ) {
					readBuf.append(line);
					readBuf.append("\n");
				}
				br.close();

				// A nonzero exit or an I/O error stops the whole program with status 1, so the
				// remaining types are not attempted.
				if (pp.waitFor() != 0)
					throw new IOException(scriptPath + " failed");

			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
	}

	private static void sendData(String data, DataOutputStream dataOut) throws Exception {
		int fileSize = data.length();
		byte[] buffer = data.getBytes();
		dataOut.writeInt(fileSize);
		dataOut.write(buffer);
		dataOut.flush();
	}

	/**
	 * Frames a file as an int length, written big-endian by DataOutputStream, followed by its
	 * content; the whole file is held in memory.
	 */
	private static void sendFile(String path, DataOutputStream dataOut) throws Exception {
		File file = new File(path);
		int fileSize = (int) file.length();
		byte[] buffer = new byte[fileSize];
		DataInputStream dataIn = new DataInputStream(new FileInputStream(file));
		dataIn.read(buffer);
		dataIn.close();

		dataOut.writeInt(fileSize);
		dataOut.write(buffer);
		dataOut.flush();
	}

	/**
	 * Returns a value in 0..999999: the remainder of a possibly negative int is flipped positive.
	 * If nextInt() is Integer.MAX_VALUE, adding 1 wraps to Integer.MIN_VALUE, whose remainder
	 * -483648 becomes 483648.
	 */
	private static int getRandomNum() {
		Random rand = new Random();
		int value = (rand.nextInt() + 1) % 1000000;

		if (value < 0) {
			value *= -1;
		}

		return value;
	}

	/**
	 * Connects with retries, sends the chipset, model and build identity, uploads each type's
	 * request.csr, then reads back one certificate per type into basePath/<type>/cert.pem. Both
	 * sides must keep the same fixed message order.
	 */
	private static void sendCSRToServer(String currentPath, String qbId, String chipsetName, String modelName) {
		String[] typeList = {"samsung_ta", "samsung_drv", "lsi_wv"};
		String basePath = currentPath + qbId;

		// A built-in host is used when the variable is unset; the port is fixed.
		String ipAddr = Objects.requireNonNullElse(System.getenv("TA_CSR_SERVER_IP"), "10.91.41.232");
		int port = 8907;
		Socket socket = null;

		int retryCount = 0;
		int failCount = 0;

		// Up to three connection attempts are made, each failure followed by a random sleep.
		while (retryCount < 3) {
			boolean isFail = false;

			try {
				socket = new Socket(ipAddr, port);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				isFail = true;
			} catch (IOException e) {
				e.printStackTrace();
				isFail = true;
			}

			if (isFail) {
				// The sleep lasts 5000..11999 ms; for example, 500000 % 7000 = 3000, giving 8000
				// ms.
				int value = getRandomNum() % 7000 + 5000;
				try {
					Thread.sleep(value);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				failCount++;
				retryCount++;
			} else {
				break;
			}
		}

		// Three failures mean no socket was opened, so the run ends before the socket would be
		// used.
		if (failCount == 3) {
			System.out.println(mVersion + " NETWORK ERROR");
			System.exit(1);
		}

		DataOutputStream outputStream = null;
		DataInputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		BufferedReader in = null;
		try {
 			outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			in = new BufferedReader(new InputStreamReader(inputStream));

			String chipModel = chipsetName + "," + modelName + "," + qbId;

			// Waiting from server for Starting Message
			inputStream.readInt();
			// The identity is sent as raw bytes with no length or terminator, after the server's
			// opening int has been read and discarded.
			outputStream.write(chipModel.getBytes());
			outputStream.flush();

			// The server's reply to the identity is read to keep the exchange in step, but its
			// value is ignored.
			inputStream.readBoolean();

			// retryCount is reused here and reset only after an accepted CSR, so type and CSR
			// rejections share one counter.
			retryCount = 0;

			for (int i = 0; i < typeList.length; i++) {
				outputStream.write(typeList[i].getBytes());
				outputStream.flush();

				// On rejection, i-- repeats the same type. The counter goes 0, 1, 2, 3 over three
				// rejections, and the fourth rejection throws, which exits with status 1.
				boolean res = inputStream.readBoolean();
				if (res) {
					sendFile(basePath + File.separator + typeList[i] + File.separator + "request.csr", outputStream);
					boolean response = inputStream.readBoolean();

					if (response) {
						retryCount = 0;
					} else {
						if (retryCount == 3) {
							System.out.println("Fail sending CSR!!");
							throw new Exception();
						}
						retryCount++;
						i--;
					}
				} else {
					if (retryCount == 3) {
						System.out.println("Fail sending type!!");
						throw new Exception();
					}

					retryCount++;
					i--;
				}
			}

			int fileSize = 0;
			byte[] fileByte = null;

			// Get certificate from server
			for (int j = 0; j < typeList.length; j++) {
				String pemPath = basePath + File.separator + typeList[j] + File.separator + "cert.pem";
				File pemFile = new File(pemPath);

				if (pemFile.exists())
					pemFile.delete();
				fileOutputStream = new FileOutputStream(pemFile);

				fileSize = inputStream.readInt();
				fileByte = new byte[fileSize];
				// readFully blocks until all fileSize bytes have arrived, or throws if the stream
				// ends first.
				inputStream.readFully(fileByte, 0, fileSize);

				fileOutputStream.write(fileByte);
				fileOutputStream.flush();
				fileByte = null;

				if (fileOutputStream != null) {
					fileOutputStream.close();
					fileOutputStream = null;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			// Streams are closed before the socket; a failure while closing is only printed.
			try {
				if (in != null)
					in.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
				if (inputStream != null)
					inputStream.close();
				if (outputStream != null)
					outputStream.close();
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
}
