/*
 * Shows a circuit's title, difficulty rating and description blocks, then leads either to the list
 * of its stages or to a reset of its progress. The circuit arrives as a serializable intent extra
 * named CIRCUIT and is replaced by what Files.load returns; the same extra carries it on to
 * ListOfStages and MainActivity. Returning from the stage list reloads it from storage. A
 * confirmed reset posts the team id to the circuit's server address in a background task, then
 * saves the circuit and restores the buttons. Back navigation asks for confirmation when the GPS
 * sending service is running, because leaving stops it.
 */
package com.quasaren.rallye;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Description;
import com.quasaren.rallye.model.Place;
import com.quasaren.rallye.services.sendingGPSData;
import com.quasaren.rallye.utilities.Files;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Classe dont le rôle est d'afficher la descrition du circuit
 * ainsi que de lancer la liste des étapes du circuit.
 */
public class RallyDescription extends Activity {

    /**
     * Request code for the stage list. onActivityResult never checks it and looks only at the
     * result code.
     */
    private static final int listeEtapesRC = 2500;

    /**
     * Loaded in onCreate, then read by the stage-list launch, the reset request and back
     * navigation. onCreate dereferences it without a null check, so it has to be non-null after
     * loading.
     */
    private Circuit myCircuit;

    private Button buttonDescCommencer;
    private Button buttonDescReinit;

    private TextView textViewDescTitre;
    private LinearLayout linearLayoutDescDescription;
    private TextView textViewDescDescriptionTitre;
    private RatingBar ratingBarDescDifficulte;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.rallye_description);

        // Permits every operation on the main thread under StrictMode, disk and network access
        // included, for the rest of that thread's life.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        buttonDescCommencer = (Button) findViewById(R.id.buttonDescCommencer);
        buttonDescReinit = (Button) findViewById(R.id.buttonDescReInitAvc);
        try {
            // A missing or wrong-typed extra, or a failing load, is only logged; the code below
            // then uses whatever myCircuit holds.
            myCircuit = (Circuit) this.getIntent().getSerializableExtra("CIRCUIT");
            myCircuit = Files.load(getApplicationContext(), myCircuit);

        } catch (Exception e) {
            Log.e("Rallye-Err", "Erreur lors de la récupération des données d'un circuit", e);
        }

        // On affiche un bouton reprendre quand la première étape est commencée.
        if(myCircuit.getLieu(0).getDateValidationStage() != null){
            // A validation date on the first stage means the circuit has started. The start button
            // becomes a resume button, and the reset button is hidden, disabled and made fully
            // transparent so it cannot be seen or used.
            buttonDescCommencer = (Button) findViewById(R.id.buttonDescCommencer);
            buttonDescReinit = (Button) findViewById(R.id.buttonDescReInitAvc);
            buttonDescCommencer.setText("Reprendre");
            buttonDescReinit.setVisibility(View.INVISIBLE);
            buttonDescReinit.setEnabled(false);
            buttonDescReinit.setAlpha(0);
        }
        textViewDescTitre = (TextView) findViewById(R.id.textViewDescTitre);
        textViewDescTitre.setText(myCircuit.getTitle());

        ratingBarDescDifficulte = (RatingBar) findViewById(R.id.ratingBarDescDifficulte);
        ratingBarDescDifficulte.setEnabled(false);
        ratingBarDescDifficulte.setRating(myCircuit.getDifficulty());

        textViewDescDescriptionTitre = (TextView) findViewById(R.id.textViewDescDescriptionTitre);
        // The same rating bar is labelled as difficulty for a rally and as duration for a tourist
        // circuit.
        if (myCircuit.isRallye())
            textViewDescDescriptionTitre.setText("Difficulté du rallye");
        else
            textViewDescDescriptionTitre.setText("Durée du circuit touristique");


        linearLayoutDescDescription = (LinearLayout) findViewById(R.id.linearLayoutDescDescription);
        // Description blocks are appended in order: media blocks as images decoded from their
        // local file path, other blocks as plain text.
        for (Description d : myCircuit.getDescription()) {
            if (d.isMedia()) {
                displayImg(d.getLocalPath(), linearLayoutDescDescription);
            } else {
                displayTxt(d.getContent(), linearLayoutDescDescription);
            }
        }

        // Affiche dans le Log les codes de déverrouillage des étapes seulement si circuit est un rallye.
        if (myCircuit.isRallye())
            for (int i = 0; i < myCircuit.nbPlaces(); i++)
                Log.v("Rallye-RD", "    Code de déverrouillage de l'étape " + (i + 1) + "  =  " + Place.codeDeverrouillage(i, myCircuit.getLieu(i).getTitle()));

        // Si le circuit est terminé, le bouton mène à la liste des étapes.
        if (myCircuit.getTerminatedDate() != null) {
            // This runs after the resume test, so a finished circuit shows the stage-list label
            // even when its first stage was validated.
            buttonDescCommencer.setText("Liste des étapes");
        }

    }

    public void onClickDisplayStages(View v) {
        this.displayListOfStages();
    }

    public void displayListOfStages() {
        Intent intent = new Intent(this, ListOfStages.class);
        intent.putExtra("CIRCUIT", myCircuit);
        // Started for a result so that returning from the stage list reaches onActivityResult,
        // which reloads the circuit from storage.
        startActivityForResult(intent, listeEtapesRC);
    }

    private void displayImg(String lien, LinearLayout layout) {

        // decodeFile returns null when the file cannot be decoded, which leaves an empty image
        // view in the layout.
        Bitmap myBitmap = BitmapFactory.decodeFile(lien);
        ImageView imgview = new ImageView(this);

        imgview.setImageBitmap(myBitmap);
        layout.addView(imgview);

        // Layout params exist only after addView, so the size is set here; both dimensions follow
        // the bitmap's own size.
        imgview.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        imgview.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
    }

    private void displayTxt(String txt, LinearLayout layout) {
        final TextView TV = new TextView(this);
        layout.addView(TV);
        TV.setText(txt);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu shown.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED is also what a back press returns. The circuit is reloaded from storage,
        // and if loading throws, the in-memory one is kept.
        if (resultCode == RESULT_CANCELED){
            try {

                myCircuit = Files.load(getApplicationContext(), myCircuit);
            } catch (IOException e) {
                Log.e("Rallye-Err", "Erreur fichier RallyDescription ligne 209", e);
            } catch (ClassNotFoundException e) {
                Log.e("Rallye-Err", "Erreur fichier RallyDescription ligne 211", e);
            }

            // After any cancelled return, the reset button is hidden, disabled and transparent,
            // the same state as when the first stage has started.
            buttonDescReinit.setVisibility(View.INVISIBLE);
            buttonDescReinit.setEnabled(false);
            buttonDescReinit.setAlpha(0);
        }
    }

    /**
     * Asks for confirmation before resetting. Only "Oui" goes on, and then only with a connected
     * network; otherwise a toast is shown and nothing is sent.
     */
    public void onClickButtonReinitializeProgress(View v) {

        // Préparation de la fenêtre pour réinitialiser.
        AlertDialog ad = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Réinitialisation")
                .setMessage("Toutes les données liées à votre état d'avancement actuel sur ce circuit seront perdues.\n\n"
                        + "Êtes-vous sûr de vouloir réinitialiser ce circuit?")
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String urlTxt = myCircuit.getAddress();
                        // The endpoint is appended directly to the server address, so that address
                        // needs a trailing slash: "x/" becomes "x/course/send_reset".
                        urlTxt += "course/send_reset";
                        if (!checkInternetConnection())
                            Toast.makeText(getApplicationContext(), "Vous n'êtes pas connecté à Internet.\n\nEssayez de vous reconnecter.", Toast.LENGTH_LONG).show();
                        else
                            new SendToURL().execute(urlTxt); // Réinitialise circuit
                    }
                })
                .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        ad.show();
    }

    /**
     * Returns true as soon as any known network reports CONNECTED, and returns false when none is
     * connected or no networks are listed.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager check = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : check.getAllNetworkInfo()) {
            if (info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the reset request off the main thread. onPreExecute shows a blocking progress dialog,
     * doInBackground first probes the URL and then posts the team id, and onPostExecute, back on
     * the main thread, reads the error flag to either save and restore the buttons or show a
     * toast.
     */
    private class SendToURL extends AsyncTask<String, Void, Void> {

        private final OkHttpClient client = new OkHttpClient();
        private ProgressDialog pDialog;
        /**
         * Holds the message to show on failure. It stays null unless the probe fails, so a POST
         * failure falls back to the generic message in onPostExecute.
         */
        private String Error = null;
        private String Content;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs only
         * after doInBackground returns.
         */
        private boolean error = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(RallyDescription.this);
            pDialog.setMessage("Veuillez patienter...");
            // Not cancelable, so the user cannot dismiss it before onPostExecute runs.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(String... urls) {
            try {
                // A plain connection is opened and closed first as a check of the URL. Any
                // exception here, including a malformed URL or an unreachable host, ends the task
                // with the invalid-URL message, and no POST is sent.
                URL url = new URL(urls[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                urlConnection.disconnect();
            } catch (Exception e) {
                Log.e("Rallye-Err", "Erreur RallyDescription.java:418", e);

                Error = "L'URL fournie n'est pas valide.";
                error = true;

                return null;
            }

            // A reply with an error status counts as a failure; the body is only logged.
            try{
                // Construction du message à envoyer au serveur : contient id de l'équipe.
                RequestBody formBody = new FormBody.Builder()
                        .add("equipeId", myCircuit.getUserId())
                        .build();

                // Envoi du message.
                Request request = new Request.Builder()
                        .url(urls[0])
                        .addHeader("charset", "UTF-8")
                        .post(formBody)
                        .build();

                // execute blocks this background thread until the server replies.
                Response response = client.newCall(request).execute();
                error = !response.isSuccessful();
                Log.v("Rallye-RD-response", response.body().string());

            }catch (IOException ioe){
                Log.e("Rallye-Err", "Erreur RallyDescription.java:451", ioe);
                // A network failure during the POST leaves Error null, so the generic access-error
                // toast is shown.
                error = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (pDialog.isShowing())
                pDialog.dismiss();
            // On success, the circuit is saved as currently held in memory, and the buttons return
            // to their start state: "Commencer" label, enabled and opaque, with the reset button
            // hidden.
            if (!error) {
                ArrayList<Boolean> tmp_etapes_code = new ArrayList<Boolean>();
                for (int i=0; i<myCircuit.nbPlaces(); i++ )
                    tmp_etapes_code.add(false);

                try {
                    // Save errors are only logged; the success toast and the button reset still
                    // follow.
                    Files.save(getApplicationContext(), myCircuit);
                } catch (NullPointerException npe) {
                    Log.e("Rallye-Err", "Problème ", npe);
                } catch (IOException e) {
                    Log.e("Rallye-Err", "Erreur fichier RallyDescription ligne 476", e);
                }
                Toast.makeText(getApplicationContext(), "Avancement réinitialisé", Toast.LENGTH_LONG).show();

                buttonDescCommencer.setText("Commencer");
                buttonDescCommencer.setEnabled(true);
                buttonDescCommencer.setAlpha(1);
                buttonDescReinit.setVisibility(View.INVISIBLE);
                buttonDescReinit.setEnabled(false);
                buttonDescReinit.setAlpha(0);
            } else if (Error != null)
                Toast.makeText(RallyDescription.this, Error, Toast.LENGTH_LONG).show();
            else
                Toast.makeText(RallyDescription.this, "Erreur lors de l'accès à la page.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Vérifie si le service donné est en cours d'exécution.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system reports, and the match
        // compares fully qualified class names.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // On vérifie si le service GPS est en cours ou pas.
        if (isMyServiceRunning(sendingGPSData.class)) {
            // Si oui, on affiche un message d'avertissement.
            // Si l'utilisateur confirme avec le bouton "Oui", on le redirige vers la liste des rallyes et on arrête le service.
            // S'il appuie sur "Non", rien ne se passe.
            AlertDialog ad = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Revenir à la liste des rallyes ?")
                    .setMessage("Vous êtes sur le point de quitter le rallye en cours.\n\n"
                            + "En revenant à la liste des rallyes, vous allez désactiver le service GPS, ce qui peut être pénalisant car il sera désorienté.\n\n"
                            + "Si vous voulez mettre l'application en second plan pour utiliser une autre application, veuillez appuyer sur le bouton \"HOME\". \n\n"
                            + "Voulez-vous quitter le rallye en cours et désactiver le GPS ?")
                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent request = new Intent(RallyDescription.this, MainActivity.class);

                            request.putExtra("CIRCUIT", myCircuit);
                            RallyDescription.this.startActivity(request);
                            // On arrête le service.
                            stopService(new Intent(RallyDescription.this, sendingGPSData.class));

                            finish();
                        }
                    })
                    .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            ad.show();

        } else {

            // With no GPS service running there is no prompt: MainActivity is started with the
            // circuit and this screen closes at once.
            Intent request = new Intent(this, MainActivity.class);
            request.putExtra("CIRCUIT", myCircuit);
            this.startActivity(request);
            finish();
        }
    }

}
