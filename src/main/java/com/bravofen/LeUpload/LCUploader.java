/*
 * Uploads a local file to a video cloud API in two HTTP steps, each on its own background thread.
 * tryUpload validates the input and builds a signed GET URL for either a new upload or a resume by
 * token. A request thread fetches that URL, and requestCallback reads the upload URL, token and
 * ids from the JSON reply. A second thread then streams the file as a multipart POST, reporting
 * progress after each chunk, and callbackPost either reports completion or restarts from tryUpload
 * up to a retry limit. Results reach the caller only through the BlockCallback, and fields such as
 * uploadUrl, token and bytesSent carry state between the steps.
 */
package com.bravofen.LeUpload;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.bravofen.util.DebugUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class LCUploader {
    static int MajorVersion = 1;
    static int MinorVersion = 0;
    /**
     * Set by tryUpload before any thread starts; every later failure, progress report and
     * completion goes through it.
     */
    BlockCallback cbResult = null;
    private String userUnique = "";
    private String secretKey = "";
    private String apiUrl = "http://api.letvcloud.com/open.php";
    private String apiInit = "video.upload.init";
    private String apiResume = "video.upload.resume";
    /**
     * Holds the signed API URL built by tryUpload until requestCallback replaces it with the
     * upload address from the reply.
     */
    String uploadUrl;
    /**
     * Null for a fresh upload; a non-empty token passed to tryUpload selects the resume request
     * instead of init.
     */
    String token;
    String videoId;
    String videoUnique;
    String clientIp;
    String filePath;
    Thread threadRequest;
    Thread threadProducer;
    private int resumePosition = 0;
    /**
     * Counts non-200 statuses in upload replies across retries and is never reset, so the limit of
     * 20 covers the whole object's life.
     */
    private int failedCount = 0;
    private int maxFailedCount = 20;

    /**
     * Reset at the start of fileUpload so getRate measures only the POST's elapsed time.
     */
    long startDate = System.currentTimeMillis();

    private long bytesSent = 0;
    /**
     * Starts at 1 rather than 0 so getProgress can't divide by zero before initUpload stores the
     * real length.
     */
    private long fileSize = 1;
    /**
     * Volatile because stop() writes it on the caller's thread while the upload loop on
     * threadProducer reads it after each chunk.
     */
    private volatile boolean isStop;
    public String format = "json";
    public String apiVersion = "2.0";//api版本
    /**
     * Holds either an HTTP status or the API's own code, depending on which step last wrote it.
     */
    public int errorCode = 0;//错误码
    public String message = "";//错误信息
    public String downloadUrl = "";
    String uploadType = "0";//uploadType:上传类型,0:整体上传

    private static int FAILED = -1;
    private static int SUCCESS = 0;

    BaseFile baseFile;

    public static LCUploader create(String usrUnique,String secretKey){
        LCUploader lu = new LCUploader(usrUnique,secretKey);
        return lu;
    }
    public LCUploader(String usrUnique,String secretKey){
        this.userUnique = usrUnique;
        this.secretKey = secretKey;
    }

    private Boolean checkFile(String filePath){
        File file = new File(filePath);
        if(!file.exists()){
            return false;
        }
        return true;
    }

    /**
     * Returns the signed init URL, or an empty string after it has already reported the failure,
     * so tryUpload must not report it again. The checks run in order: missing file, then
     * unreadable or unsupported type, then zero length.
     */
    private String initUpload(String filePath, String clientIp, String pType) throws Exception {
        if(checkFile(filePath) == false){
            cbResult.handleComplete(FAILED, "file is not exists");
            return "";
        }

        // Only type "0" yields a file object; any other pType gets null here and is reported as
        // unreadable.
        baseFile = this.createFile(filePath, pType);
        if(baseFile == null ){
            cbResult.handleComplete(FAILED, "can't read file" );
            return "";
        }

        String videoName = baseFile.Name();
        fileSize = baseFile.Length();
        if(fileSize == 0){
            cbResult.handleComplete(FAILED, "file size is zero");
            return "";
        }

        // A TreeMap keeps the keys sorted, which fixes the order handleParam uses for both the
        // query string and the signature.
        TreeMap<String, String> args = new TreeMap<String, String>();
        args.put("video_name", videoName);
        args.put("file_size", String.valueOf(fileSize));
        args.put("client_ip", clientIp);
        args.put("api", apiInit);
        args.put("uploadtype", pType);
        args.put("uc1", "0");
        args.put("uc2", "0");
        String requestUrl = this.handleParam(args);
        return requestUrl;
    }

    /**
     * Has the same failure contract as initUpload but skips the file-size check, since the request
     * names the upload by its token.
     */
    private String resumeUpload(String filePath, String clientIp, String path, String token) throws Exception {
        if(checkFile(filePath) == false){
            cbResult.handleComplete(FAILED, "file is not exists");
            return "";
        }

        baseFile = this.createFile(filePath, path);
        if(baseFile == null){
            cbResult.handleComplete(FAILED, "can't read file");
            return "";
        }

        TreeMap<String, String> args = new TreeMap<String, String>();
        args.put("token", token);
        args.put("client_ip", clientIp);
        args.put("api", apiResume);
        args.put("uploadtype", path);
        String requestUrl = this.handleParam(args);
        return requestUrl;
    }

    public int tryUpload(String filePath, String clientIp, String path, BlockCallback cb) {
        return tryUpload(filePath, clientIp, path, cb, "");
    }

    /**
     * Returns SUCCESS once the request thread has started; the upload's outcome arrives later
     * through cb. A null cb returns FAILED with no callback, since there is nobody to notify.
     */
    public int tryUpload(String filePath, String clientIp, String path, BlockCallback cb,String token) {
        // Cleared here so that a retry from callbackPost, or a new call after stop(), isn't
        // cancelled at once.
        isStop = false;
        if (cb == null) {
            return FAILED;
        } else if (userUnique.isEmpty() || secretKey.isEmpty()) {
            cb.handleComplete(FAILED, "userUnique and secretKey can't be nil");
            return FAILED;
        } else if (filePath.isEmpty()) {
            cb.handleComplete(FAILED, "file is not exists");
            return FAILED;
        } else if (clientIp.isEmpty()) {
            cb.handleComplete(FAILED, "clientIp can't be nil");
            return FAILED;
        }

        this.filePath = filePath;
        this.clientIp = clientIp;
        // Stored as null rather than empty so requestCallback can tell a resume apart when it
        // reads upload_size.
        this.token = token.isEmpty() ? null : token;

        cbResult = cb;

        String strUploadUrl;
        try {
            if(token.isEmpty()) {
                strUploadUrl = this.initUpload(filePath, clientIp, path);
            }else{
                strUploadUrl = this.resumeUpload(filePath, clientIp, path, token);
            }
        } catch (Exception e) {
            errorCode = FAILED;
            message = e.getMessage();
            cbResult.handleComplete(FAILED, "upload init failed");
            return FAILED;
        }
        // An empty URL means initUpload or resumeUpload has already called handleComplete, so only
        // the fields are set here.
        if (strUploadUrl.isEmpty()) {
            errorCode = FAILED;
            message = "can't get uploadUrl";
            return FAILED;
        } else {
            uploadUrl = strUploadUrl;
            this.tryRequest();
        }
        return SUCCESS;
     }

    /**
     * Runs the GET on a new thread so that tryUpload returns without waiting for the network.
     */
    private void tryRequest() {

        threadRequest = new Thread() {
            @Override
            public void run() {
                try {
                    httpRequestGet();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        threadRequest.start();
    }

    /**
     * Started only by requestCallback after a successful init reply, since the POST needs the
     * upload URL taken from that reply.
     */
    private void tryProducer() {
        threadProducer = new Thread() {
            @Override
            public void run() {
                try {
                    fileUpload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        threadProducer.start();
    }


    /**
     * True only when the counted bytes equal the file length exactly; a retry resets bytesSent to
     * 0, which makes it false again.
     */
    public Boolean isFinish() {
        if (fileSize == bytesSent) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Percentage of the file sent: 2048 of 8192 bytes gives 25.0.
     */
    public double getProgress() {

        return bytesSent * 100.0 / fileSize;
    }

    /**
     * Bytes per second since startDate: 4096 bytes after 500 ms gives 8192.0. With no elapsed time
     * it returns the raw byte count to avoid dividing by zero.
     */
    public double getRate() {
        long ts = System.currentTimeMillis();
        long interval = ts - startDate;
        if (interval == 0) {
            return bytesSent;
        } else {
            return bytesSent * 1000.0 / interval;
        }
    }

    /**
     * Only sets the flag; the upload loop sees it after its next chunk, calls handleCancel and
     * stops. A call made before tryUpload is undone, because tryUpload clears the flag.
     */
    public void stop(){
        DebugUtils.printLogE("调用取消上传");
        isStop = true;
    }

    /**
     * Adds the common fields, then builds the query string and the signature in one pass over the
     * sorted keys. The signature is the lowercase hex MD5 of each key followed by its raw value,
     * in key order, with secretKey appended; for api=x and format=json the signed text begins
     * "apixformatjson". Values are URL-encoded in the query but not in the signed text.
     */
    public String handleParam(TreeMap<String, String> args) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The timestamp is in whole seconds: 12345678 ms becomes 12345.
        args.put("timestamp", String.valueOf(new Timestamp(System.currentTimeMillis()).getTime() / 1000));
        args.put("user_unique", userUnique);
        args.put("ver", apiVersion);
        args.put("format", format);
        StringBuilder urlParam = new StringBuilder();
        StringBuilder keyStr = new StringBuilder();

        Iterator<Map.Entry<String, String>> iter = args.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            String key = entry.getKey().toString();
            String value = entry.getValue().toString();

            StringBuilder signStr = new StringBuilder();
            // The first pair gets "?" and each later pair gets "&", since urlParam is empty only
            // before the first one.
            signStr.append(urlParam.length() == 0 ? "?" : "&");
            signStr.append(key).append("=").append(URLEncoder.encode(value, "utf-8"));
            urlParam.append(signStr);
            keyStr.append(key + value);
        }
        keyStr.append(secretKey);
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(keyStr.toString().getBytes());
        byte byteData[] = digest.digest();

        StringBuilder hexString = new StringBuilder();
        for (byte b : byteData) {
            // Masking with 0xff maps a negative byte into 0 to 255, so -1 becomes "ff". A single
            // digit such as "a" is padded to "0a", so that each byte gives two characters.
            String plainText = Integer.toHexString(0xff & b);
            if (plainText.length() == 1) {
                plainText = "0" + plainText;
            }
            hexString.append(plainText);
        }

        String signStr = hexString.toString().toLowerCase();
        urlParam.append("&sign=" + signStr);
        // The full URL is passed through WebApiServer.rewrite, and its return value is what the
        // GET later requests.
        String url = localapi.WebApiServer.rewrite(apiUrl + urlParam.toString());
        return url;
    }

    /**
     * Reads the whole reply body into one string and hands it, with the status, to
     * requestCallback. Any exception is reported through handleComplete, including the IOException
     * that getInputStream throws for an error status.
     */
    private void httpRequestGet() {
        try {
            URL url = new URL(this.uploadUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            StringBuilder userAgent = new StringBuilder();
            userAgent.append("letv_sdk; sds_upload");
            userAgent.append("/java/").append(MajorVersion).append(".").append(MinorVersion);
            conn.setRequestProperty("User-Agent", userAgent.toString());
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder inputJson = new StringBuilder();
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                inputJson.append(tempString);
            }
            reader.close();
            int status = conn.getResponseCode();
            conn.disconnect();

            this.requestCallback(status, inputJson.toString());

        } catch (Exception e) {
            errorCode = FAILED;
            message = e.getMessage();
            cbResult.handleComplete(errorCode, message);
        }
    }


    /**
     * Streams one multipart part: a header naming the file, then the raw file bytes in 4096-byte
     * chunks, then the closing boundary. It passes the reply to callbackPost. It runs on
     * threadProducer; errors go to handleComplete, and the finally block closes every stream and
     * the connection.
     */
    private void fileUpload() throws IOException {
        startDate = System.currentTimeMillis();
        /*
         * 上传文件
         */
        HttpURLConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        BufferedReader reader = null;
        try {
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "Vsfjyx2ymHFg03esfaKO6jy";
            URL url = new URL(this.uploadUrl);

            File file = new File(this.filePath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;"
                    + "boundary=" + boundary);
            conn.setRequestProperty("X_FILENAME", file.getName());


            StringBuilder userAgent = new StringBuilder();
            userAgent.append("letv_sdk; sds_upload");
            userAgent.append("/java/").append(MajorVersion).append(".").append(MinorVersion);
            conn.setRequestProperty("User-Agent", userAgent.toString());
            StringBuilder sb = new StringBuilder();
            sb.append(twoHyphens);
            sb.append(boundary);
            sb.append(lineEnd);
            sb.append("Content-Disposition: form-data; name=\"" + file.getName()
                    + "\";" + "filename=\"" + file.getName() + "\"" + lineEnd);
            sb.append(lineEnd);
            //报文结尾
            StringBuilder sbEnd = new StringBuilder();
            sbEnd.append(lineEnd);
            sbEnd.append(twoHyphens + boundary + twoHyphens + lineEnd);

            // Fixed-length mode needs the exact body size, which is the file length plus the
            // header and trailer bytes. For example, a 1000-byte file with a 150-byte header and
            // the 31-byte trailer gives 1181. The long overload exists only from API 19, so older
            // systems use the int overload.
            if (Build.VERSION.SDK_INT >= 19) {
                long postLength = file.length() + sb.toString().getBytes().length
                        + sbEnd.toString().getBytes().length;
                conn.setFixedLengthStreamingMode(postLength);
            } else {
                DebugUtils.printLogE("警告 警告!!! 乐视渣渣上传不支持低版本");
                conn.setFixedLengthStreamingMode((int) (file.length() + sb.toString().getBytes().length
                        + sbEnd.toString().getBytes().length));
            }

            out = new DataOutputStream(conn.getOutputStream());
            in = new DataInputStream(new FileInputStream(file));
            // The header must be written first and the trailer last, so that the bytes written
            // match the declared length.
            out.write(sb.toString().getBytes());

            byte[] bufferOut = new byte[4096];
            int bytes = 0;

            while ((bytes = in.read(bufferOut)) != -1) {
                out.write(bufferOut, 0, bytes);
                // Progress is counted per chunk as soon as the bytes are handed to the stream;
                // each full read adds 4096.
                updateProgress(bytes);
                DebugUtils.printLogE("上传中  fileUpload ");
                // Checked after each chunk, so a cancellation can still send one more chunk. The
                // return skips the reply and callbackPost, and the finally block still closes the
                // connection.
                if(isStop){
                    cbResult.handleCancel();
                    closeQuietly(in);
                    closeQuietly(out);
                    return;
                }
            }
            out.write(sbEnd.toString().getBytes());
            in.close();
            out.flush();
            out.close();
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder inputJson = new StringBuilder();
            String tempString = null;
            while ((tempString = reader.readLine()) != null) {
                inputJson.append(tempString);
            }
            int status = conn.getResponseCode();

            this.callbackPost(status, inputJson.toString());

        } catch (Exception e) {
            e.printStackTrace();
            errorCode = FAILED;
            message = e.getMessage();
            cbResult.handleComplete(errorCode, message);
        } finally {
            closeQuietly(reader);
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Handles the init or resume reply. A non-200 status or a non-zero code goes straight to
     * handleComplete; otherwise the method stores the upload URL, token and ids, calls handleInit
     * and starts the POST thread. Missing or malformed fields throw and are reported as FAILED.
     */
    public void requestCallback(int status, String strResult) {
        errorCode = status;
        if (errorCode != 200) {
            cbResult.handleComplete(errorCode, message);
            return;
        }
        try {
            JSONObject resultJson = JSONObject.parseObject(strResult);
            errorCode = resultJson.getInteger("code");
            message = resultJson.getString("message");
            if (errorCode != 0) {
                cbResult.handleComplete(errorCode, message);
                return;
            }
            if (this.token != null) {
                // Read only for a resume, since only then does this.token hold a value.
                resumePosition = resultJson.getJSONObject("data").getInteger("upload_size");
            }
            String strUploadUrl = resultJson.getJSONObject("data").getString("upload_url");
            // Drops the last 10 characters of the returned URL before it is used for the POST and
            // for parsing the token.
            uploadUrl = strUploadUrl.substring(0,strUploadUrl.length()-10);//去掉末尾10个字符
            // Takes the text between "token=" and the next "&": "...?token=ab12&x=1" gives "ab12".
            token = uploadUrl.split("token=")[1].split("&")[0];
            videoId = resultJson.getJSONObject("data").getString("video_id");
            videoUnique = resultJson.getJSONObject("data").getString("video_unique");
            cbResult.handleInit(token, videoId, videoUnique);

            tryProducer();
        } catch (Exception e) {
            errorCode = FAILED;
            message = e.getMessage();
            cbResult.handleComplete(errorCode, message);
            return;
        }
    }

    /**
     * Reads the upload reply's status and msg; a status of 200 means done, and downloadUrl is
     * saved. Any other status counts as a failure. Under the limit, it clears bytesSent and starts
     * again from tryUpload with no token, so a fresh init runs on a new request thread. The retry
     * uses uploadType "0" rather than the type first passed in.
     */
    public void callbackPost(int status, String strResult) {
        errorCode = status;
        if (errorCode != 200) {
            cbResult.handleComplete(errorCode, message);
            return;
        }
        JSONObject resultJson = JSONObject.parseObject(strResult);
        errorCode = resultJson.getInteger("status");
        message = resultJson.getString("msg");
        if (errorCode != 200) {
//            重传
            failedCount++;
            if(failedCount >= maxFailedCount){
                cbResult.handleComplete(errorCode, message);
            }else {
                bytesSent = 0;
                tryUpload(this.filePath, clientIp, this.uploadType, cbResult);
            }

        } else {
            downloadUrl = resultJson.getString("downloadUrl");
            errorCode = 0;
            message = "send success";
            cbResult.handleComplete(errorCode, message);
        }
    }

    /**
     * Runs on threadProducer, so handleProgress is called on that thread rather than on the
     * caller's.
     */
    public void updateProgress(long sendBytes) {
        bytesSent = bytesSent + sendBytes;
        cbResult.handleProgress(getProgress(), getRate());
    }

    private BaseFile createFile(String filePath, String type) throws IOException {
        BaseFile file = null;
        if (type.equals("0")) {
            file = WholeFile.createFile(filePath);
        } else {
            return null;
        }
        return file;

    }

    /**
     * Catches errors from close, so cleanup can run on streams that may already be closed.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
