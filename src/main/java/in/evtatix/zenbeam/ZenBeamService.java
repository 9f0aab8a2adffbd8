/*
 * Bound Android service that owns at most one NetworkEngine, created lazily while the "beamweb"
 * preferences hold a valid key. Binding through LocalBinder starts the engine, changeBeamWeb
 * replaces it under a new key, and goInactiveIfIdle closes it when nothing is transferring. As the
 * engine's listener, the service enters foreground with notification 10 while a transfer runs and
 * rewrites that notification's text on each progress report. Engine creation, replacement and idle
 * teardown are synchronized on the service.
 */
package in.evtatix.zenbeam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class ZenBeamService extends Service implements NetworkEngine.Listener {
    private static final String TRANSFER_CHANNEL = "zenbeam_transfers";
    /**
     * Read when a transfer ends: while false, the idle engine is closed at once.
     */
    static volatile boolean appVisible;
    public final class LocalBinder extends Binder { ZenBeamService service(){ return ZenBeamService.this; } }
    /**
     * transferText keeps the latest progress line so re-entering foreground shows it instead of
     * the generic text.
     */
    private final IBinder binder = new LocalBinder(); NetworkEngine engine; private String transferText = "Transferring…";
    @Override public void onCreate(){ super.onCreate(); NotificationChannel c=new NotificationChannel(TRANSFER_CHANNEL,"File transfers",NotificationManager.IMPORTANCE_LOW); c.setDescription("Shown only while ZenBeam is transferring a file"); getSystemService(NotificationManager.class).createNotificationChannel(c); }
    @Override public IBinder onBind(Intent i){ ensureEngine(); return binder; }
    // Returns null while no valid BeamWeb key is stored or the engine could not be started.
    synchronized NetworkEngine ensureEngine(){
        if(!BeamWeb.valid(beamWebKey())) return null;
        // A constructor failure leaves engine null, so the next call tries again.
        if(engine==null){ try{ engine=new NetworkEngine(this); engine.addListener(this);}catch(Exception e){engine=null;} }
        return engine;
    }
    String beamWebKey(){ return getSharedPreferences("beamweb",MODE_PRIVATE).getString("key",""); }
    synchronized NetworkEngine changeBeamWeb(String key){
        // Checked before anything changes, so a refused switch keeps both the stored key and the
        // running engine.
        NetworkEngine e=engine; if(e!=null&&e.isTransferring()) throw new IllegalStateException("Finish or cancel current transfers before changing BeamWeb.");
        String normalized=key.isEmpty()?"":BeamWeb.normalize(key);
        if(engine!=null){ engine.removeListener(this); engine.close(); engine=null; } stopForeground(STOP_FOREGROUND_REMOVE);
        // commit writes synchronously and reports failure; the old engine is already closed then,
        // so a failed save leaves none running.
        if(!getSharedPreferences("beamweb",MODE_PRIVATE).edit().putString("key",normalized).commit()) throw new IllegalStateException("Could not save BeamWeb. Try again.");
        return ensureEngine();
    }
    synchronized void goInactiveIfIdle(){ NetworkEngine e=engine; if(e!=null&&!e.isTransferring()){ e.removeListener(this); e.close(); engine=null; stopForeground(STOP_FOREGROUND_REMOVE);} }
    /**
     * Unlike goInactiveIfIdle, this second step closes the engine even mid-transfer.
     */
    @Override public void onDestroy(){ goInactiveIfIdle(); if(engine!=null){ engine.removeListener(this); engine.close(); engine=null; } super.onDestroy(); }
    @Override public void transferState(boolean transferring){ if(transferring) startForeground(10,transferNotification(transferText)); else { stopForeground(STOP_FOREGROUND_REMOVE); if(!appVisible) goInactiveIfIdle(); } }
    /**
     * For done 512 and total 2048 this shows 25%; a total of zero or less shows 100%.
     */
    @Override public void transfer(String name,long done,long total,boolean receiving){ long pct=total>0?(done*100/total):100L; transferText=(receiving?"Receiving ":"Sending ")+name+" · "+pct+"%"; getSystemService(NotificationManager.class).notify(10,transferNotification(transferText)); }
    /**
     * Reusing id 10 replaces the foreground notification in place rather than stacking new ones.
     */
    private Notification transferNotification(String text){ PendingIntent open=PendingIntent.getActivity(this,10,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); return new Notification.Builder(this,TRANSFER_CHANNEL).setSmallIcon(R.drawable.zenbeam_notification_icon).setContentTitle("ZenBeam file transfer").setContentText(text).setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_PROGRESS).build(); }
}
