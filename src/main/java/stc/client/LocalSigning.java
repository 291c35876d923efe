/*
 * Sends one input file to the signing server as a multipart POST on its own thread and writes the
 * response body to the output path. run builds the request from the four constructor fields, with
 * the base URL from SecureBootSign.ServerPath. A non-200 status, a failed write or any other
 * exception hands the failure to a SecureBootSign error helper and ends the JVM with exit code 1.
 */
package stc.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class LocalSigning extends Thread {

	private String model;
	private String runtype;
	private String input;
	private String output;

	public LocalSigning(String model, String runtype, String input, String output) {
		this.model = model;
		this.runtype = runtype;
		this.input = input;
		this.output = output;
	}

	public void run() {
		long startnow = System.currentTimeMillis();
		HttpClient httpclient = HttpClients.createDefault();
		HttpPost httppost = new HttpPost(SecureBootSign.ServerPath + "/STServer/webApp/Certificate/Sign/");
		MultipartEntity reqEntity = new MultipartEntity();

		try {
			reqEntity.addPart("runtype", new StringBody(runtype));
			reqEntity.addPart("model", new StringBody(model));
			reqEntity.addPart("file", new FileBody(new File(input)));
			httppost.setEntity(reqEntity);

			HttpResponse response = httpclient.execute(httppost);
			// The body is read before the status check so that on failure its text can go to
			// SecureBootSign.Error.
			byte[] signed = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() != 200) {
				SecureBootSign.Error(httpclient, httppost, reqEntity, new String(signed));
				System.exit(1);
			}

			// The output is written only after a 200 status. An output path that is a directory
			// fails here, and its IOException message goes to Error2.
			try (FileOutputStream out = new FileOutputStream(output)) {
				out.write(signed);
			} catch (IOException e) {
				SecureBootSign.Error2(httpclient, httppost, reqEntity, e.getMessage());
				System.exit(1);
			}

			long endnow = System.currentTimeMillis();
			System.out.println("signing : elapsed : " + (endnow - startnow));
		} catch (Exception e) {
			System.out.println("error : " + e.getMessage());
			SecureBootSign.errorPrintInfo();
			System.exit(1);
		}
	}
}
