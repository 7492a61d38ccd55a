/*
 * Polls the service in the background through a periodic JobScheduler job and turns new messages
 * and an invitation into notifications on the "znajomi" channel. zaplanuj creates the channel and
 * schedules job 1 once. Each run of onStartJob works on its own thread, shows only messages whose
 * ids are above the stored "ostatnia", and saves the highest id seen. wylacz cancels the jobs and
 * the notifications.
 */
package pl.torroto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

// Powiadomienia odpytywane, nie wypychane.
// Co kilkanaście minut program sam pyta usługę "akcja=powiadomienia", więc
// nowe wiadomości przychodzą w tle, nawet gdy aplikacja nie jest otwarta.
public class Powiadomienia extends JobService {
    private static final String ZNAJOMI = "znajomi";

    /**
     * The channel is created before scheduling, so it exists whenever pokaz posts to it. Creating
     * it again with the same id does not add a second one.
     */
    static void zaplanuj(Context ekran) {
        ekran.getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(ZNAJOMI, "Znajomi", NotificationManager.IMPORTANCE_DEFAULT));
        var plan = ekran.getSystemService(JobScheduler.class);
        if (plan.getPendingJob(1) != null) return; // zadanie już zaplanowane
        plan.schedule(new JobInfo.Builder(1, new ComponentName(ekran, Powiadomienia.class))
            // co 15 minut, gdy jest sieć
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60_000L)
            .setPersisted(true) // przeżywa ponowny rozruch
            .build());
    }

    static void wylacz(Context ekran) {
        // Cancels every job and every notification of the app, not only job 1.
        ekran.getSystemService(JobScheduler.class).cancelAll();
        ekran.getSystemService(NotificationManager.class).cancelAll();
    }

    @Override
    public boolean onStartJob(JobParameters robota) {
        // false tells the system that nothing is running. The periodic job stays scheduled and
        // tries again in the next period.
        if (Api.token(this).isEmpty()) return false;
        // onStartJob is called on the main thread, so the network call runs here instead.
        // Returning true keeps the job alive until jobFinished.
        new Thread(() -> {
            try {
                var z = Api.pytaj(this, "akcja", "powiadomienia");
                var ust = Api.ustawienia(this);
                int ostatnia = ust.getInt("ostatnia", 0);
                int najnowsza = ostatnia;
                var nowe = z.optJSONArray("nowe");
                // pokazujemy tylko wiadomości nowsze niż ostatnio widziana
                for (int i=0; nowe != null && i < nowe.length(); i++) {
                    var wiadomosc = nowe.getJSONObject(i);
                    // Example: with ostatnia 5 and ids 4, 9, 6, message 4 is skipped, 9 and 6 are
                    // shown, and najnowsza ends at 9.
                    if (wiadomosc.getInt("id") <= ostatnia) continue;
                    najnowsza = Math.max(najnowsza, wiadomosc.getInt("id"));
                    // The id comes from the sender's name, so several messages from one sender
                    // replace each other and only the last stays visible.
                    pokaz(wiadomosc.getString("imie").hashCode(),
                        wiadomosc.getString("imie"), wiadomosc.getString("tekst"));
                }
                var zap = z.optJSONObject("zaproszenie");
                // The invitation always uses id 2 and is not compared with earlier runs, so it
                // appears again on every run for as long as the service returns it.
                if (zap != null) pokaz(2, zap.getString("imie"),
                    "Zaprasza do gry „" + zap.getString("nazwa") + "”");
                // Saved only after the loop. If parsing fails midway, nothing is saved and the
                // messages already shown come again on the next run.
                ust.edit().putInt("ostatnia", najnowsza).apply();
            } catch (Exception e) { /* błąd pomijamy, zadanie ruszy w następnym okresie */ }
            jobFinished(robota, false);
        }).start();
        return true;
    }

    // dotknięcie powiadomienia otwiera główny ekran
    private void pokaz(int id, String nadawca, String tresc) {
        var dotknieto = PendingIntent.getActivity(this, 0,
            new Intent(this, Glowna.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE);
        getSystemService(NotificationManager.class).notify(id,
            new Notification.Builder(this, ZNAJOMI)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(nadawca).setContentText(tresc)
                .setContentIntent(dotknieto).setAutoCancel(true).build());
    }

    @Override
    public boolean onStopJob(JobParameters robota) { return false; }
}
