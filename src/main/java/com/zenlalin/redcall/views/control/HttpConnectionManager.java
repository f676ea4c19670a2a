/*
 * Sends authenticated HTTP POST requests for the app and turns each reply into a String or a
 * Bitmap. Every call builds its own client. That client has a BasicCredentialsProvider holding the
 * user's login and password for any host and port, plus timeouts. When the configured base URL
 * starts with https, it also gets a one-connection pool with explicit http and https schemes. The
 * text calls return only the first line of the reply body, while the picture call decodes the
 * whole body as an image. Failures are logged and reported through the return value instead of
 * being thrown, so callers must check for null, or for an empty string from the upload.
 */
package com.zenlalin.redcall.views.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.zenlalin.redcall.views.bean.UsuarioLogin;
import com.zenlalin.redcall.views.util.Constantes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;


import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Holds no state between calls: each method creates and discards its own client, credentials and
 * request, so one instance may serve many calls.
 */
public class HttpConnectionManager {


    public static final String TAG = "http" ;

    /**
     * Overload with no query string; it returns and fails exactly as the three-argument form does.
     */
    public String callWebService(UsuarioLogin usuario ,String httpUrl){
        return callWebService(usuario, httpUrl, null);
    }

    /**
     * Posts an empty body to httpUrl, with httpParam appended as a query string when given.
     * Returns the first line of the reply, or null if the body is empty or any exception is raised
     * along the way.
     */
    public String callWebService(UsuarioLogin usuario ,String httpUrl,String httpParam){
        String stringReturn = null;

        try {
            // Above the API level set in Constantes, lifts every StrictMode restriction on the
            // calling thread so the blocking network work below can run there, including on the
            // main thread.
            if (Build.VERSION.SDK_INT > Constantes.API_LEVEL_THREAD_POLICY) {
                StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(tp);
            }

            HttpParams httpParams = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = Constantes.TIMEOUT_CONNECTION;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 120000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            CredentialsProvider credProvider = new BasicCredentialsProvider();
            // The credentials are scoped to any host and port, so they are offered to whichever
            // server challenges the request; they are cleared once the reply has been read.
            credProvider.setCredentials(
                    new AuthScope(AuthScope.ANY_HOST ,AuthScope.ANY_PORT), 
                    new UsernamePasswordCredentials(usuario.getLogin() , usuario.getSenha()));

            DefaultHttpClient client;
            // The branch depends on the constant base URL, not on httpUrl. For an https base, both
            // schemes are registered on ports 80 and 443, and the client uses a thread-safe
            // manager capped at one connection in total and per route. Otherwise the default setup
            // is used with the same timeouts.
            if(Constantes.URL_ZENLALIN.toLowerCase().startsWith("https")){
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // http scheme
                schemeRegistry.register(
                        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));


                // https scheme
                schemeRegistry.register(
                        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                httpParams.setParameter("http.conn-manager.max-total", new Integer(1));
                httpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
                // Turns off Expect: 100-continue, so the body is sent without first waiting for
                // the server's interim reply.
                httpParams.setParameter("http.protocol.expect-continue", false);

                ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);


                HttpContext localcontext = new BasicHttpContext();
                localcontext.setAttribute("http.auth.credentials-provider", credProvider);

                client = new DefaultHttpClient(cm,httpParams);
            }else{
                client = new DefaultHttpClient(httpParams);
            }
            // Set on either branch, so authentication works the same whichever client was built.
            client.setCredentialsProvider(credProvider);

            if(httpParam != null)
                httpUrl = httpUrl + "?" + httpParam;

            HttpPost httppost = new HttpPost(httpUrl);

            try {
               // The POST carries a zero-length string entity as its body; any data travels in the
               // query string.
               StringEntity s = new StringEntity("");
                httppost.setEntity(s);
            } catch (UnsupportedEncodingException e){
                Log.e(TAG, "UnsupportedEncoding: ", e);  
            }

            HttpResponse httpResponse = client.execute(httppost);

            //Get hold of the response entity
            HttpEntity entity = httpResponse.getEntity();

            // No charset is given to the reader, so the reply is decoded with the platform default
            // charset.
            InputStreamReader isr = new InputStreamReader(entity.getContent());
            BufferedReader in = new BufferedReader(isr);

            //Read the first line of the response.
            stringReturn = in.readLine();

            // Closing the reader also closes the entity stream; later lines of the reply are never
            // read.
            in.close();
            isr.close();

            // Aborting after the read releases the connection without consuming the rest of the
            // body.
            httppost.abort();

            // Removes the login and password from the provider; on an exception this step is
            // skipped, though the provider is local to this call anyway.
            credProvider.clear();

            Log.d(TAG, "Login: " + usuario.getLogin());
            Log.d(TAG, "HttpPost: " + httpUrl);
            Log.d(TAG, "This is what we get back: " + stringReturn);
        } catch (ClientProtocolException e){
            e.printStackTrace();
            Log.d(TAG, "Client protocol exception", e);
        } catch (IOException e){
            e.printStackTrace();
            Log.d(TAG, "IOException", e);
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG, "IOException", e);
        }

        return stringReturn;
    }


    // for POST request 
    public String callWebServicePostFile(UsuarioLogin usuario , String httpUrl,Bitmap Imagem) {

        // Uploads the bitmap as a multipart part named "file". Unlike callWebService, this client
        // uses the default timeouts and connection setup, since no HttpParams are passed.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(httpUrl);
        // Starts as the empty string, so a failure before the reply is read returns "" rather than
        // null; an empty reply body still yields null from readLine.
        String serverResponse = "";

        CredentialsProvider credProvider = new BasicCredentialsProvider();
        credProvider.setCredentials(
                new AuthScope(AuthScope.ANY_HOST ,AuthScope.ANY_PORT), 
                new UsernamePasswordCredentials(usuario.getLogin() , usuario.getSenha()));
        httpClient.setCredentialsProvider(credProvider);
        File f = null;
        
        try {
            // salvar imagem
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Encodes as JPEG at quality 50 of 100 for a smaller upload; the whole encoded image
            // is held in memory before it is written to disk.
            Imagem.compress(Bitmap.CompressFormat.JPEG, 50 , bos);
            byte[] data = bos.toByteArray();
            
            // A file of its own in the app's private temporary folder, deleted once sent
            f = File.createTempFile("file", ".jpg");
            
            // try-with-resources closes the stream before FileBody reads the file back during
            // execute.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
            }
            
            MultipartEntity multipartContent = new MultipartEntity();
            // The server receives the part name "file", the MIME type image/jpeg and the temp
            // file's generated name as the file name.
            multipartContent.addPart("file", new FileBody(f , "image/jpeg"));
            
            httpPost.setEntity(multipartContent);
            HttpResponse httpResponse = httpClient.execute(httpPost, localContext);
            
            //Get hold of the response entity
            HttpEntity entity = httpResponse.getEntity();

            InputStreamReader isr = new InputStreamReader(entity.getContent());
            BufferedReader in = new BufferedReader(isr);

            //Read the first line of the response.
            serverResponse = in.readLine();

            in.close();
            isr.close();

            credProvider.clear();

            Log.d(TAG, "Login: " + usuario.getLogin());
            Log.d(TAG, "HttpPost: " + httpUrl);
            Log.d(TAG, "This is what we get back: " + serverResponse);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "IOException", e);
        } finally {
            // Runs on success and failure alike, so the temp image never outlives the call; the
            // boolean result of delete is ignored.
            if (f != null) {
                f.delete();
            }
        }

        return serverResponse;
    }

    
    /**
     * Uses the same request setup as callWebService without query parameters, but decodes the
     * whole reply body as an image. Returns null when the body is not a decodable image or any
     * exception occurs.
     */
    public Bitmap callWebServiceGetPic(UsuarioLogin usuario ,String httpUrl){
        Bitmap result = null;

        try {
            if (Build.VERSION.SDK_INT > Constantes.API_LEVEL_THREAD_POLICY) {
                StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(tp);
            }

            HttpParams httpParams = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = Constantes.TIMEOUT_CONNECTION;
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 120000;
            HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

            CredentialsProvider credProvider = new BasicCredentialsProvider();
            credProvider.setCredentials(
                    new AuthScope(AuthScope.ANY_HOST ,AuthScope.ANY_PORT), 
                    new UsernamePasswordCredentials(usuario.getLogin() , usuario.getSenha()));

            DefaultHttpClient client;
            // Same https-dependent choice as in callWebService, keyed on the base URL constant.
            if(Constantes.URL_ZENLALIN.toLowerCase().startsWith("https")){
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // http scheme
                schemeRegistry.register(
                        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));


                // https scheme
                schemeRegistry.register(
                        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

                httpParams.setParameter("http.conn-manager.max-total", new Integer(1));
                httpParams.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
                httpParams.setParameter("http.protocol.expect-continue", false);

                ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);


                HttpContext localcontext = new BasicHttpContext();
                localcontext.setAttribute("http.auth.credentials-provider", credProvider);

                client = new DefaultHttpClient(cm,httpParams);
            }else{
                client = new DefaultHttpClient(httpParams);
            }
            client.setCredentialsProvider(credProvider);

            HttpPost httppost = new HttpPost(httpUrl);

            try {
               StringEntity s = new StringEntity("");
                httppost.setEntity(s);
            } catch (UnsupportedEncodingException e){
                Log.e(TAG, "UnsupportedEncoding: ", e);  
            }

            HttpResponse httpResponse = client.execute(httppost);

            //Get hold of the response entity
            HttpEntity entity = httpResponse.getEntity();

            InputStream is = entity.getContent();

            // decodeStream reads the stream to its end and returns null instead of throwing when
            // the bytes are not an image format it knows.
            result = BitmapFactory.decodeStream(is);
            
            // Aborting releases the connection; the decoded Bitmap no longer depends on the
            // stream.
            httppost.abort();

            credProvider.clear();

            Log.d(TAG, "Login: " + usuario.getLogin());
            Log.d(TAG, "HttpPost: " + httpUrl);
        } catch (ClientProtocolException e){
            e.printStackTrace();
            Log.d(TAG, "Client protocol exception", e);
        } catch (IOException e){
            e.printStackTrace();
            Log.d(TAG, "IOException", e);
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG, "IOException", e);
        }

        return result;
    }
}
