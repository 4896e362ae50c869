/*
 * Picks one job from the launching intent and, in every case, looks for peers on the local
 * network. file_path copies a cached file into a document the user creates; media asks for screen
 * capture consent and passes it to MirrorService; ACTION_SEND serves the shared file once over
 * HTTP on port 4141, then finishes; otherwise a dialog offers a file or folder picker. Discovery
 * sends JSON datagrams across each /24 IPv4 subnet and lists each replying address once; tapping a
 * host queues it for NotifListener. onDestroy closes both sockets to end the blocked threads.
 */
package kha.prog.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import c2.ShareItem;
import c2.MirrorService;
import c2.NotifListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import kha.prog.mikrotik.R;
import kha.prog.mikrotik.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityShare extends Activity {
    /**
     * Set only when a folder tree is picked (request 109); static, so the values outlive this
     * activity instance.
     */
    public static String rootUri="";
    public static ContentResolver rootResolver;
    /**
     * Backs the list adapter; it is changed only inside mainHandler posts, so the adapter is
     * always notified on the main thread.
     */
    private final List discoveredHosts = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One socket serves both discovery threads: pings leave from its port, so replies come back to
     * the same socket that listenForPongs reads.
     */
    DatagramSocket datagramSocket;
    private Thread shareThread;
    private ListView listView;
    /**
     * Volatile because the share thread writes it and onDestroy on the main thread closes it to
     * unblock accept.
     */
    private volatile ServerSocket serverSocket;
    // The latest shared file and its type: a share delivered again replaces the one that waits to be served
    private volatile Uri sharedUri;
    private volatile String sharedType;
    private void sendPings(String json) {
        try {
            byte[] sendData = json.getBytes(StandardCharsets.UTF_8);

            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue;
                }

                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    InetAddress localAddr = interfaceAddress.getAddress();
                    if (localAddr instanceof Inet4Address) {
                        String ip = localAddr.getHostAddress();
                        short prefix = interfaceAddress.getNetworkPrefixLength();

                        // Only /24 subnets are scanned
                        if (prefix == 24) {
                            // Keeps everything up to and including the last dot, the first three
                            // octets.
                            String prefixIp = ip.substring(0, ip.lastIndexOf('.') + 1);
                            Log.d("_ITE_usb", "Scanning subnet: " + prefixIp + "0/24");

                            for (int i = 1; i < 255; i++) {
                                String target = prefixIp + i;
                                // A literal dotted address is parsed without a DNS lookup.
                                InetAddress targetAddr = InetAddress.getByName(target);

                                if (!targetAddr.isLoopbackAddress()) {
                                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, targetAddr, 60111);
                                    datagramSocket.send(sendPacket);
                                }
                            }
                        }
                    }
                }
            }
            Log.d("_ITE_usb", "Subnet scan packets fully dispatched.");

        } catch (Exception e) {
            Log.e("_ITE_usb", "Error blasting pings: " + e.getMessage());
        }
    }


    /**
     * Builds an HTTP/1.0 response head; Content-Length from size plus Connection:Close tells the
     * browser where the body ends, and the blank line ends the header block.
     */
    private static byte[] buildHttpHeader(String contentType,int size){
        String head="HTTP/1.0 200 OK\r\n" +
                "Accept-Ranges:none\r\n" +
                "Pragma:no-cache\r\n" +
                "Content-Type:"+contentType+"\r\n" +
                "Content-Length:"+size+"\r\n" +
                "Connection:Close\r\n\r\n";

        Log.i("_ITE_usb", "HEADER: " + head);
        return head.getBytes(StandardCharsets.UTF_8);
    }

    private void listenForPongs() {
        try {
            byte[] receiveBuffer = new byte[1024];
            Log.d("_ITE_usb", "Listening for pongs on port 60111");

            // isFinishing is checked only between packets; receive blocks, so in practice the loop
            // ends when onDestroy closes the socket and receive throws into the catch.
            while (!isFinishing()) {
                // The 1024-byte buffer is reused for every packet, so longer datagrams are cut to
                // that length.
                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                datagramSocket.receive(receivePacket); // Blocks until a Pong arrives

                String received = new String(receivePacket.getData(), 0, receivePacket.getLength(), StandardCharsets.UTF_8);
                String remoteIp = receivePacket.getAddress().getHostAddress();

                Log.d("_ITE_usb", "Discovered live device: " + remoteIp + " interface: " + datagramSocket.getLocalAddress().getHostAddress());

                // Update the list on the main thread
                mainHandler.post(() -> {
                    // Hosts that reply more than once are added only the first time.
                    if (!discoveredHosts.contains(remoteIp)) {
                        discoveredHosts.add(remoteIp);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            datagramSocket.close();
        } catch (Exception e) {
            Log.e("_ITE_usb", "Listener error: " + e.getMessage());
        }
    }

    /**
     * Copies the file named by the file_path extra into the document the user created, then
     * deletes the source; on an IOException the source file is left in place.
     */
    private void saveFile(Uri destinationUri) {
        String sourcePath = getIntent().getStringExtra("file_path");

        try (InputStream in = new FileInputStream(sourcePath);
             OutputStream out = getContentResolver().openOutputStream(destinationUri)) {

            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }

            // Delete the temporary cached file
            new File(sourcePath).delete();


            Toast.makeText(this, "File saved successfully!", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            Log.e("NetShare", "Failed to save file", e);
            Toast.makeText(this, "Error saving file.", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Stores the shared URI and type, then starts a one-shot server thread unless one is still
     * alive; in that case the new share only replaces sharedUri and sharedType, which the waiting
     * thread reads after its client connects.
     */
    private void handleSendIntent() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Check if this was triggered by the Share Sheet
        if (Intent.ACTION_SEND.equals(action)) {
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileUri != null) {
                sharedUri = fileUri;
                sharedType = type;
                if (shareThread != null && shareThread.isAlive()) return;
                shareThread=new Thread(()->{

                    Log.d("_ITE_usb", "starting sstp service");
                    try {
                        // Kept in both a local and the field so onDestroy can close it to end a
                        // blocked accept.
                        ServerSocket socket = serverSocket = new ServerSocket(4141);
                        // onDestroy may have run before the socket existed; then it is closed here.
                        if (isDestroyed())
                            socket.close();
                        Log.d("_ITE_usb", "starting web server at: " + socket.getLocalPort());
                        // Blocks until a client connects or the socket is closed.
                        Socket clientSocket = socket.accept();
                        // The listening socket closes right after the first connection, so each
                        // thread serves exactly one client.
                        socket.close();
                        byte[] buffer = new byte[1000];
                        // One read of at most 1000 bytes; the request is only logged, so any path
                        // receives the file.
                        int len = clientSocket.getInputStream().read(buffer);
                        // Math.max turns an end-of-stream result of -1 into an empty request.
                        String request = new String(buffer, 0, Math.max(len, 0));
                        Log.d("_ITE_usb", "readed: " + request);
                        OutputStream browserOut = clientSocket.getOutputStream();
                        InputStream fileIn = getContentResolver().openInputStream(sharedUri);
                        // The whole file is read into memory so its length is known before the
                        // header is written.
                        byte[] fileBytes = readAll(fileIn);
                        fileIn.close();
                        browserOut.write(buildHttpHeader(sharedType,fileBytes.length));
                        browserOut.write(fileBytes);
                        clientSocket.close();
                        Log.e("_ITE_usb", "finished sstp");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("_ITE_usb", e.getLocalizedMessage());
                    }

                    Log.e("_ITE_usb", "finished ppprouter");
                    // Reached after success or any exception, so the activity always closes when
                    // the share thread ends.
                    finish();
                });
                shareThread.start();
                Log.e("_ITE_usb", fileUri.toString());
            }
        }
    }

    /**
     * Request codes 107, 108 and 109 select the matching branch in onActivityResult.
     */
    private void openFilePicker() {
        Intent safIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        safIntent.addCategory(Intent.CATEGORY_OPENABLE);
        safIntent.setType("*/*");
        startActivityForResult(safIntent, 107);
    }
    private void createFile(String filename) {
        Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
        saveIntent.setType("*/*");

        saveIntent.putExtra(Intent.EXTRA_TITLE, filename);
        // Show the SAF save dialog
        startActivityForResult(saveIntent, 108);
    }
    private void openFolderPicker() {
        Intent treeIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // EXTRA_LOCAL_ONLY limits the tree picker to folders on the device.
        treeIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(treeIntent, 109);
    }
    /**
     * Reads in 8192-byte chunks until read returns -1; an empty stream yields an empty array.
     */
    static byte[] readAll(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];

        int read;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
    /**
     * The socket is bound before either thread starts, so replies to early pings wait in its
     * receive buffer even if the listener starts later. A SocketException here is rethrown
     * unchecked and escapes onCreate.
     */
    private void startDiscovery() {
        try {
            // Bind to a random available local port
            datagramSocket = new DatagramSocket(0);

            // Discovery payload
            String jsonStr = new JSONObject().put("key","echo").put("title","kjh").put("text","lij").toString();

            // Listen and send on background threads
            new Thread(this::listenForPongs).start();
            new Thread(() -> sendPings(jsonStr)).start();


        } catch (JSONException e) {
        } catch (SocketException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For 107 and 109 the persistable grant is taken and the URI stored as root_uri; only 109 also
     * fills the static fields. 108 copies the cached file into the new document.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        if (resCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri pickedUri = data.getData();
            if(reqCode==109){
                // Only the read and write bits are kept, since those are the grant flags
                // takePersistableUriPermission accepts.
                int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                getContentResolver().takePersistableUriPermission(pickedUri, takeFlags);
                // Save the tree URI permanently so it persists across app restarts
                SharedPreferences prefs = getSharedPreferences("file_share", MODE_PRIVATE);
                prefs.edit().putString("root_uri", pickedUri.toString()).apply();
                rootUri=pickedUri.toString();
                rootResolver=getContentResolver();
            }else
            if(reqCode==108){
                saveFile(data.getData());
            }else if(reqCode==107){
                int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                getContentResolver().takePersistableUriPermission(pickedUri, takeFlags);

                SharedPreferences prefs = getSharedPreferences("file_share", MODE_PRIVATE);
                prefs.edit().putString("root_uri", pickedUri.toString()).apply();
            }

        }
        // Checked apart from the block above: the screen-capture consent result code and data
        // intent are forwarded as extras to MirrorService.
        if (reqCode == 110 && resCode == RESULT_OK) {
            Intent serviceIntent = new Intent(this, MirrorService.class);
            serviceIntent.putExtra("RESULT_CODE", resCode);
            serviceIntent.putExtra("DATA", data);

            // Android 8.0+ requires foreground service startup
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            Log.i("_ITE_usb" , "starting mirroring service");
        }


    }

    /**
     * Modes are tested in order file_path, media, ACTION_SEND, then the picker dialog, so an
     * intent carrying several is handled by the first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setDialogTheme(this);
        setContentView(R.layout.activity_preference);
        // Keeps the dialog-styled activity open when the user touches outside it.
        this.setFinishOnTouchOutside(false);
        listView = (ListView) findViewById(android.R.id.list);
        adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_expandable_list_item_1, discoveredHosts);
        listView.setAdapter(adapter);

        if(getIntent().hasExtra("file_path")) {
            createFile(getIntent().getStringExtra("file_name"));
        } else if (getIntent().hasExtra("media")) {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mpm.createScreenCaptureIntent(), 110);
        } else if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            handleSendIntent();
        } else {
            new AlertDialog.Builder(this)
                    .setItems(new String[]{"Share file", "Select folder"}, (dialog, which) -> {
                        if (which == 0) {
                            openFilePicker();
                        } else {
                            openFolderPicker();
                        }
                    })
                    .show();
        }
        startDiscovery();
        // Queue a share item for the clicked host
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped address goes into NotifListener.queue; when the listener is not
                // connected, Android N and later can ask the system to rebind it.
                NotifListener.queue.add(new ShareItem("",adapter.getItem(position)));
                if(!NotifListener.connected){
                    if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N) {
                        NotificationListenerService.requestRebind(new ComponentName(ActivityShare.this, NotifListener.class));
                    }
                }
            }
        });
    }
    /**
     * Closing serverSocket ends a blocked accept and closing datagramSocket ends a blocked
     * receive; the threads then reach their catch blocks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(serverSocket!=null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket=null;
        }
        if(datagramSocket!= null){
            datagramSocket.close();
        }
        if(shareThread!=null) {
            shareThread.interrupt();
            shareThread = null;
        }
    }

    /**
     * Replaces the stored intent so handleSendIntent reads the new one; intents other than
     * ACTION_SEND are ignored here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleSendIntent();
    }
}
