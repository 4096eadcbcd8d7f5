/*
 * Uploads a circuit's results in the background. doInBackground first checks that the server can
 * be reached, then loads the saved circuit and, for each validated place in order, builds a form
 * with Files and posts it, noting when the server first received it. onPreExecute and
 * onPostExecute drive an optional progress dialog. On success the circuit is marked terminated and
 * the activity returns to the rally description; in every case the circuit is saved again so the
 * recorded dates persist. The error flag, set by any failure or by an unsent place, chooses
 * between these outcomes.
 */
package com.quasaren.rallye.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.quasaren.rallye.RallyDescription;
import com.quasaren.rallye.model.Circuit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import okhttp3.RequestBody;

/**
 * Cette classe va uploader, pour chaque étape validée, les réponses aux questions de validation
 * et aux questions bonus, ainsi que les points de l'étape et
 * le nombre de points restants.
 * On enverra de plus, la date de validation de l'étape
 */
public class SendCircuitToUrl extends AsyncTask<String, Void, Void> {
    /**
     * Set by any failure or unsent place; onPostExecute reads it to choose between the error
     * message and the return to the rally description.
     */
    private boolean error = false;
    private String Error = null;
    private ProgressDialog pDialog;
    private Circuit myCircuit;
    private ProgressDialog progressDialog;
    private Context context;
    private Activity activity;
    private String Content;
    /**
     * Counts the places posted successfully in this run.
     */
    private int nbSent;

    public SendCircuitToUrl(Context context) {
        // With no dialog and no activity, onPostExecute only saves the circuit.
        this(context, null, null);
    }

    public SendCircuitToUrl(Context context, DialogInterface progressDialog, Activity activity) {
        // The dialog must be a ProgressDialog, or this cast throws.
        this.progressDialog = (ProgressDialog) progressDialog;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Envoie au serveur les étapes validées du circuit
     * @param info : info[0] l'id du circuit, info[1] l'id de l'équipe
     */
    @Override
    protected Void doInBackground(String... info) {
        try {
            //Le lien du serveur de résultats
            URL url = new URL("http://app-server.example/index.php/course/send_results");

            //On récupère les deux premiers paramètres de l'exécution
            //de l'AsynTask. L'id du circuit et l'id de l'équipe connectée
            String IDCircuit = info[0];
            String IDEquipe = info[1];

            //On connnecte l'URL
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting and closing straight away checks that the server is reachable; a failure
            // jumps to the outer catch and sets error before any place is sent.
            urlConnection.connect();
            urlConnection.disconnect();

            //On charge le circuit de l'équipe
            myCircuit = Files.load(context, IDCircuit, IDEquipe);
            nbSent = 0;
            //On itère dans la liste des lieux
            for (int i = 0; i < myCircuit.nbPlaces(); i++)
            {
                // Places are sent in order, and the loop stops at the first one without a
                // validation date, so validated places after it are not sent.
                if (myCircuit.getLieu(i).getDateValidationStage() != null)
                {
                    try
                    {
                        //On obtient le formulaire des réponses de l'étape
                        RequestBody formBody = Files.getValuesToSendFromCircuit(myCircuit, i);
                        //On transmet les infos au serveur
                        Files.sendToUrl(formBody);

                        // The circuit is saved before the server date is set, so that date is
                        // persisted only by the save in onPostExecute.
                        Files.save(context, myCircuit);
                        //La communication s'est bien passée : on note la date de transmission au serveur
                        if (myCircuit.getLieu(i).getDateValidationServer() == null)
                        {
                            myCircuit.getLieu(i).setDateValidationServer(new Date());
                        }
                        if (progressDialog != null)
                            progressDialog.setProgress(i);
                        nbSent++;
                    }
                    catch (NullPointerException npe)
                    {
                        Log.e("Rallye-Err", "Problème SendCircuitToUrl:81", npe);
                        if (myCircuit == null)
                        {
                            Log.e("Rallye-Err", "Problème SendCircuitToUrl:83 - myCircuit est nul");
                        }
                    }
                    catch (IOException ioe)
                    {
                        // A failed post marks the run as failed, but the loop goes on to the next
                        // place.
                        error = true;
                    }
                }
                else
                {
                    break;
                }
            }

            // Any unsent place counts as failure: with 5 places and the third not validated, the
            // loop stops after 2, and 2 != 5 sets error.
            if (nbSent != myCircuit.nbPlaces())
            {
                error = true;
            }
        }
        catch (IOException e)
        {
            Log.e("Rallye-Err", "Erreur SendCircuitToUrl.java:96", e);
            error = true;
        }
        catch (ClassNotFoundException e)
        {
            Log.e("Rallye-Err", "Erreur SendCircuitToUrl.java:98", e);
            error = true;
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            // The bar is reset at the start of every run.
            progressDialog.setProgress(0);
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (progressDialog != null)
        {
            // The dialog is dismissed, then reused as an error message with an Ok button.
            progressDialog.dismiss();
            if (error)
            {
                progressDialog.setTitle("Problème de connexion");
                progressDialog.setMessage("Il semblerait qu'il y ait eu un problème de transmission des données"
                    + "\nVous devez être connecté à internet pour terminer le rallye.");
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                });
                progressDialog.show();
            }
            else
            {
                // On success the terminated date is set before the circuit goes to
                // RallyDescription and is saved below; activity is non-null here unless a dialog
                // was passed without one.
                myCircuit.setTerminatedDate(new Date());
                //On retourne à la description du rallye
                Intent pIntent = new Intent(activity, RallyDescription.class);
                pIntent.putExtra("CIRCUIT", myCircuit);
                activity.startActivity(pIntent);
                activity.finish();
            }
        }
        try {
            // Runs in every case and persists the server dates and the terminated date; a null
            // circuit is logged inside save.
            Files.save(context, myCircuit);
        } catch (NullPointerException npe) {
            Log.e("Rallye-Err", "Problème ", npe);
        } catch (IOException ioe) {
            Log.e("Rallye-Err", "Erreur fichier SendCircuitToUrl ligne 147", ioe);
        }
    }


}
