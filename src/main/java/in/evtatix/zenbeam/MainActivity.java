/*
 * Drives the single screen: it binds to ZenBeamService, turns button presses into calls on the
 * service's NetworkEngine, and redraws the status, conversation list, chat and image from the
 * engine and HistoryStore. Quick actions run on the main thread through act. Sends run through
 * work on one background thread and post their error back through the handler. A refresh runnable
 * re-posts itself every 2000 ms between onStart and onStop, so newly saved history appears without
 * any callback from the engine.
 */
package in.evtatix.zenbeam;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity implements ServiceConnection {
    /**
     * Background work gets the engine and the route already resolved for the conversation that was
     * selected when the work was queued.
     */
    interface Task { void run(NetworkEngine engine, ConversationRoute route) throws Exception; }
    /**
     * A single worker thread makes sends and file transfers queue and run one at a time, in the
     * order they were requested.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Redraws, then schedules itself again; onStop removing the callback is what ends the loop.
     */
    private final Runnable refresh = new Runnable(){ @Override public void run(){ show(); handler.postDelayed(this, 2000); } };
    /**
     * anchors holds the conversation behind each row of the conversations list, by position, and
     * is rebuilt in the same order as the rows on every show, so a click position indexes it
     * directly.
     */
    private final List<EventItem> anchors = new ArrayList<>(); private ArrayAdapter<String> conversations, chat;
    /**
     * anchor is the selected conversation; a non-null error replaces the status line; shownImage
     * remembers the last displayed attachment URI so show does not decode the same file every two
     * seconds.
     */
    private ZenBeamService service; private EventItem anchor; private String error, shownImage = "";
    @Override protected void onCreate(Bundle state){
        super.onCreate(state); setContentView(R.layout.main);
        conversations = adapter(R.id.conversations); chat = adapter(R.id.chat);
        ((ListView) findViewById(R.id.conversations)).setOnItemClickListener((list, view, position, id) -> { anchor = anchors.get(position); show(); });
        // Only fills in a fresh code; the user still has to press join for it to take effect.
        findViewById(R.id.create).setOnClickListener(v -> field(R.id.beamweb).setText(BeamWeb.create()));
        // Before the service is bound, service is null and the call throws inside act, which
        // catches it and shows the message.
        findViewById(R.id.join).setOnClickListener(v -> act(() -> service.changeBeamWeb(field(R.id.beamweb).getText().toString().trim())));
        // Builds a group from self plus every discovered person; a refusal from Group.create, such
        // as too few people, becomes the status text.
        findViewById(R.id.group).setOnClickListener(v -> act(() -> { NetworkEngine e = engine(); Person self = e.self(); Group group = Group.create(self, e.people());
            // Assigning anchor selects the new group; nothing is written to history here.
            return anchor = new EventItem(group.id, NetworkEngine.title(group, self), "", false, "message", group); }));
        // The text is copied to a local before the box is cleared, and the lambda uses that copy.
        findViewById(R.id.send).setOnClickListener(v -> { String text = field(R.id.message).getText().toString(); field(R.id.message).setText("");
            work((e, route) -> e.send(route, text)); });
        // Any successful pick comes back to onActivityResult, which does not check the request
        // code.
        findViewById(R.id.file).setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 1));
        // Binding is asynchronous: onServiceConnected arrives later, so every use of service
        // tolerates null until then.
        bindService(new Intent(this, ZenBeamService.class), this, BIND_AUTO_CREATE);
    }
    /**
     * The picked URI is captured now; the copy to each target happens later on the worker thread.
     */
    @Override protected void onActivityResult(int request, int result, Intent data){ if(result == RESULT_OK && data != null && data.getData() != null){ Uri uri = data.getData(); work((e, route) -> e.sendFile(route, uri)); } }
    /**
     * Restarts the engine that onStop may have let go inactive, as the tests show the engine
     * coming back after restart.
     */
    @Override protected void onStart(){ super.onStart(); ZenBeamService.appVisible = true; if(service != null) service.ensureEngine(); handler.post(refresh); }
    /**
     * The test shows the engine becoming null after stop when nothing is transferring.
     */
    @Override protected void onStop(){ ZenBeamService.appVisible = false; if(service != null) service.goInactiveIfIdle(); handler.removeCallbacks(refresh); super.onStop(); }
    @Override protected void onDestroy(){ unbindService(this); worker.shutdown(); super.onDestroy(); }
    @Override public void onServiceConnected(ComponentName name, IBinder binder){ service = ((ZenBeamService.LocalBinder) binder).service(); show(); }
    @Override public void onServiceDisconnected(ComponentName name){ service = null; }
    private EditText field(int id){ return findViewById(id); }
    private ArrayAdapter<String> adapter(int id){ ArrayAdapter<String> a = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1); ((ListView) findViewById(id)).setAdapter(a); return a; }
    /**
     * ensureEngine returns null when no BeamWeb code is set, and that case becomes an exception
     * carrying the idle status text.
     */
    private NetworkEngine engine(){ NetworkEngine e = service == null ? null : service.ensureEngine(); if(e == null) throw new IllegalStateException("Enter a BeamWeb code"); return e; }
    /**
     * Success clears any earlier error and failure shows its message; show runs in both cases.
     */
    private void act(Callable<?> action){ try{ action.call(); error = null; }catch(Exception e){ error = e.getMessage(); } show(); }
    // Sending blocks until every target answered or failed, so it runs off the main thread.
    private void work(Task task){ EventItem current = anchor; worker.execute(() -> { String message = null; try{
            // With no conversation selected, the message is reported and nothing is sent.
            if(current == null) throw new IllegalStateException("Choose a conversation first.");
            // History is reloaded on the worker so the route reflects everything saved up to the
            // moment of sending.
            NetworkEngine e = engine(); task.run(e, ConversationRoute.resolve(current, HistoryStore.load(this), e.self(), e.people()));
        }catch(Exception e){ message = e.getMessage(); } String result = message; handler.post(() -> { error = result; show(); }); }); }
    private void show(){
        // Reads service.engine directly rather than calling ensureEngine, so a redraw never starts
        // an engine.
        NetworkEngine e = service == null ? null : service.engine; List<Person> people = e == null ? new ArrayList<>() : e.people();
        String status = e == null ? "Enter a BeamWeb code" : "BeamWeb " + service.beamWebKey() + " · " + e.self().name + " · people: "
                + people.stream().map(person -> person.name).collect(Collectors.joining(", "));
        ((TextView) findViewById(R.id.status)).setText(error != null ? error : status);
        // The LinkedHashMap keeps first-insert order while later puts replace values: people are
        // entered first, then each history item overwrites its peerId's entry. For people [A] and
        // history [A msg1, G msg2, A msg3], the rows are A showing msg3, then G showing msg2.
        List<EventItem> history = HistoryStore.load(this); Map<String, EventItem> newest = new LinkedHashMap<>();
        for(Person person : people) newest.put(person.id, new EventItem(person.id, person.name, "", false));
        for(EventItem item : history) newest.put(item.peerId, item);
        // Rows and anchors are filled from the same values in the same order, so list positions
        // line up.
        anchors.clear(); anchors.addAll(newest.values()); conversations.clear(); for(EventItem item : anchors) conversations.add(item.title);
        chat.clear(); EventItem image = null;
        for(EventItem item : history){ if(anchor == null || !item.peerId.equals(anchor.peerId) || item.chatHidden) continue;
            // For example, a sent "hello" that one of one target refused shows as "→ hello ·
            // delivered 0 of 1".
            chat.add((item.incoming ? "← " : "→ ") + item.text + (item.delivery == null ? "" : " · delivered " + item.delivery.delivered + " of " + item.delivery.total));
            // The last image in history order wins.
            if(ChatAttachment.isImage(item)) image = item; }
        // Returns early when the newest image is unchanged; an empty string stands for "no image".
        String uri = image == null ? "" : image.attachmentUri; if(uri.equals(shownImage)) return; shownImage = uri;
        ImageView view = findViewById(R.id.image); if(image == null){ view.setImageDrawable(null); return; }
        // First pass reads only the dimensions; the second decodes downsampled by the factor
        // ChatAttachment.sampleSize picks for those dimensions.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true; String path = Uri.parse(uri).getPath(); BitmapFactory.decodeFile(path, options);
        options.inSampleSize = ChatAttachment.sampleSize(options.outWidth, options.outHeight); options.inJustDecodeBounds = false; view.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
