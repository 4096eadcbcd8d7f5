/*
 * Shows one place (numeroLieu) of a circuit received through the launching intent as a list: a
 * rallye lists its bonus questions, its validation questions or its clues depending on the
 * QUESTIONBONUS and INDICE extras, and any other circuit lists informations. A row click opens a
 * detail activity for result, passing the circuit, the place number and the row position. When the
 * detail activity returns, onActivityResult reads the circuit again with Files.load, refills the
 * adapter that onCreate built for the current mode, and saves the circuit. Leaving goes through
 * exit, which hands the circuit back with RESULT_OK, or cancelAnswers, which starts
 * PlaceDescription.
 */
package com.quasaren.rallye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Clue;
import com.quasaren.rallye.model.Information;
import com.quasaren.rallye.model.Question;
import com.quasaren.rallye.utilities.Files;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The three flags read in onCreate (circuit type, estQuestionBonus, aDesIndices) fix the display
 * mode for the activity's whole life, and every later handler branches on the same flags to find
 * the adapter onCreate created.
 */
public class DisplayQuestionsList extends Activity {

    /**
     * Index of the place inside myCircuit; it is passed to every detail activity and used again
     * after each result.
     */
    private int numeroLieu;
    /**
     * Only one of the three adapters is created, matching the mode chosen in onCreate; the others
     * stay null.
     */
    private QuestionAdapter questionAdapter;
    private ClueAdapter clueAdapter;
    private InformationAdapter informationAdapter;
    private Circuit myCircuit;
    private ArrayList<Question> myQuestions;
    private ArrayList<Clue> myClues;
    private ArrayList<Information> myInformations;
    /**
     * True when the rallye's bonus questions are listed rather than the validation questions.
     */
    private boolean estQuestionBonus;
    /**
     * True when the rallye's clues are listed instead of questions.
     */
    private boolean aDesIndices;

    /**
     * The dialog asking to confirm the unveiling of a clue.
     */
    private AlertDialog currentDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questions);

        final Button buttonConfirmer = (Button) findViewById(R.id.buttonValiderReponses);
        final Button buttonAnnuler = (Button) findViewById(R.id.buttonAnnulerReponses);
        final TextView textViewReponsesTitre = (TextView) findViewById(R.id.textViewReponsesTitre);

        try {
            myCircuit = (Circuit) getIntent().getSerializableExtra("CIRCUIT");
            // Bundle.getBoolean gives false for a missing key, so an intent without INDICE or
            // QUESTIONBONUS lists validation questions.
            estQuestionBonus = getIntent().getExtras().getBoolean("QUESTIONBONUS");
            aDesIndices = getIntent().getExtras().getBoolean("INDICE");
            // A missing NUMEROLIEU gives 0, the first place.
            numeroLieu = getIntent().getExtras().getInt("NUMEROLIEU");
        } catch (Exception ex) {
            Log.e("Rallye-Err", "Erreur DisplayQuestionList.java:59", ex);
        }

        ListView questionsListView = (ListView) findViewById(R.id.listViewQuestions);

        // Check the type of the circuit.
        if (myCircuit.isRallye()) {

            // Questions are displayed, not clues.
            if (!aDesIndices) {

                // Bonus questions of the place.
                if (estQuestionBonus) {

                    myQuestions = myCircuit.getLieu(numeroLieu).getQuestions();

                    questionAdapter = new QuestionAdapter(getApplicationContext(), myQuestions, myCircuit, numeroLieu);
                    questionsListView.setAdapter(questionAdapter);
                }

                // Validation questions of the place.
                else {

                    myQuestions = myCircuit.getLieu(numeroLieu).getValidation().getQuestions();

                    // Create an ArrayAdapter.
                    questionAdapter = new QuestionAdapter(getApplicationContext(), myQuestions, myCircuit, numeroLieu);
                    // Define the ArrayList in an Adapter and add it in the ListView.
                    questionsListView.setAdapter(questionAdapter);

                }
            } else {
                // Clue and information modes are read-only: the confirm button is disabled and
                // hidden, and the cancel button becomes a plain return.
                textViewReponsesTitre.setText("Indices");
                buttonConfirmer.setEnabled(false);
                buttonConfirmer.setAlpha(0);
                buttonConfirmer.setVisibility(View.INVISIBLE);
                buttonAnnuler.setText("Retour");

                // Get the clues from the circuit through the current place in the circuit.
                myClues = myCircuit.getLieu(numeroLieu).getClues();

                // Create an ArrayAdapter.
                clueAdapter = new ClueAdapter(getApplicationContext(), myClues);
                // Define the ArrayList in an Adapter and add it in the ListView.
                questionsListView.setAdapter(clueAdapter);
            }
        } else {

            textViewReponsesTitre.setText("Informations");
            buttonConfirmer.setEnabled(false);
            buttonConfirmer.setAlpha(0);
            buttonConfirmer.setVisibility(View.INVISIBLE);
            buttonAnnuler.setText("Retour");

            // Get the informations from the circuit through the current place in the circuit.
            myInformations = myCircuit.getLieu(numeroLieu).getInformation();

            // Create an ArrayAdapter.
            informationAdapter = new InformationAdapter(getApplicationContext(), myInformations);
            // Define the ArrayList in an Adapter and add it in the ListView.
            questionsListView.setAdapter(informationAdapter);
        }

        // The send button stays in the layout but is disabled and fully transparent in every mode.
        Button buttonQuestionsEnvoyer = (Button) findViewById(R.id.buttonQuestionsEnvoyer);
        buttonQuestionsEnvoyer.setEnabled(false);
        buttonQuestionsEnvoyer.setAlpha(0);

        questionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row position is used both as the item index in the extras and as the request
                // code; onActivityResult does not look at the request code.
                if (myCircuit.isRallye()) {
                    if (aDesIndices == false) {
                        Intent request = new Intent(DisplayQuestionsList.this,
                                DisplayQuestionResponses.class);
                        // The intent names its target class explicitly, so this action string does
                        // not decide which activity starts.
                        request.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
                        // NUMEROQUESTION and BONUS let the response screen find the same question
                        // list this activity shows.
                        request.putExtra("NUMEROQUESTION", position);
                        request.putExtra("NUMEROLIEU", numeroLieu);
                        request.putExtra("CIRCUIT", myCircuit);
                        request.putExtra("BONUS", estQuestionBonus);
                        startActivityForResult(request, position);
                    } else {
                        // Check the unlocked status of the clue.
                        if (myCircuit.getLieu(numeroLieu).getClues().get(position).isUnlocked()) {

                            // The clue has never been consulted: ask before unveiling it.
                            if (myCircuit.getLieu(numeroLieu).getClues().get(position).getConsultationDate() == null) {

                                // The dialog shows the clue's cost as a percentage of the stage
                                // points, e.g. getCluePoints() of 20 prints "20% des points de
                                // l'étape"; it cannot be cancelled, so only Oui or Non close it.
                                currentDialog = new AlertDialog.Builder(DisplayQuestionsList.this)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setTitle("Dévoiler un indice")
                                        .setCancelable(false)
                                        .setMessage("Attention, dévoiler un indice engendra une perte de points.\nSi vous voulez voir cet indice cela vous coûtera " + myCircuit.getLieu(numeroLieu).getClues().get(position).getCluePoints() + "% des points de l'étape.\n\nVoulez-vous continuer?")
                                        .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                Intent request = new Intent(DisplayQuestionsList.this,
                                                        DisplayClues.class);
                                                request.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
                                                request.putExtra("CIRCUIT", myCircuit);
                                                request.putExtra("NUMEROLIEU", numeroLieu);
                                                request.putExtra("POSITIONLIST", position);
                                                // DisplayClues is started for result so the clue's
                                                // new state comes back through onActivityResult.
                                                startActivityForResult(request, position);
                                            }
                                        })
                                        .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();

                                currentDialog.show();
                            }

                            // The click on the clue will display the content.
                            else {

                                // A clue already consulted opens directly, without the cost
                                // warning.
                                Intent request = new Intent(DisplayQuestionsList.this,
                                        DisplayClues.class);
                                request.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
                                request.putExtra("CIRCUIT", myCircuit);
                                request.putExtra("NUMEROLIEU", numeroLieu);
                                request.putExtra("POSITIONLIST", position);
                                startActivityForResult(request, position);
                            }
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), "Vous ne pouvez pas accéder à un indice bloqué.\n\nDéverrouillé le dernier indice que vous avez débloqué pour débloquer une nouvel indice.", Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {

                    // Informations have no lock or confirmation; any row opens
                    // DisplayInformations.
                    Intent request = new Intent(DisplayQuestionsList.this,
                            DisplayInformations.class);
                    request.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
                    request.putExtra("CIRCUIT", myCircuit);
                    request.putExtra("NUMEROLIEU", numeroLieu);
                    request.putExtra("POSITIONLIST", position);
                    startActivityForResult(request, position);
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }


    /**
     * In the bonus-question list of a rallye this hands the circuit back like a validation; every
     * other mode goes back through cancelAnswers.
     */
    public void onClickAnnulerReponses(View v) {

        Log.v("Rallye-DQR-aDesIndices1", aDesIndices + "");
        if (estQuestionBonus && myCircuit.isRallye() && aDesIndices == false) {
            exit();
        } else {
            cancelAnswers();
        }
    }

    private void cancelAnswers() {

        Log.v("Rallye-DQR-aDesIndices2", aDesIndices + "");
        // Only in rallye question modes is the circuit put on the launching intent and returned,
        // with RESULT_CANCELED; clue and information modes set no result here.
        if (myCircuit.isRallye() && aDesIndices == false) {
            getIntent().putExtra("CIRCUIT", myCircuit);
            setResult(RESULT_CANCELED, getIntent());
        }

        // Whatever the mode, the place screen is started again with the current circuit before
        // this activity finishes.
        Intent myIntent = new Intent(this, PlaceDescription.class);
        myIntent.putExtra("CIRCUIT", myCircuit);
        myIntent.putExtra("NUMEROLIEU", numeroLieu);
        startActivity(myIntent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // Unlike the cancel button, the back key also exits with RESULT_OK in a rallye whose
        // aDesIndices is true when estQuestionBonus is set.
        if (estQuestionBonus && myCircuit.isRallye()) {
            exit();
        } else {
            cancelAnswers();
        }
    }

    private void exit() {
        // The launching intent is reused as the result data, so the caller gets the current
        // circuit under the same CIRCUIT key it sent.
        getIntent().putExtra("CIRCUIT", myCircuit);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // In a rallye the saved circuit is read again, so the list reflects what the child changed;
        // on success the child's circuit is the one read.
        if (myCircuit.isRallye()) {
            // On any other result code the circuit kept in this activity is the one handed to
            // Files.load.
            if (resultCode == RESULT_OK)
                myCircuit = (Circuit) data.getExtras().getSerializable("CIRCUIT");

            try {
                // If loading throws, the error is only logged and myCircuit keeps its previous
                // value, so the list is refilled from that circuit.
                myCircuit = Files.load(getApplicationContext(), myCircuit);
            } catch (IOException e) {
                Log.e("Rallye-Err", "Erreur fichier DisplayQuestionsList ligne 266", e);
            } catch (ClassNotFoundException e) {
                Log.e("Rallye-Err", "Erreur fichier DisplayQuestionsList ligne 268", e);
            }

            // Same choice as onCreate: bonus questions, then validation questions, and any clue
            // mode falls to the last branch whatever estQuestionBonus holds.
            if (estQuestionBonus && aDesIndices == false) {
                myQuestions = myCircuit.getLieu(numeroLieu).getQuestions();

                // The adapter keeps its list object and has its content replaced, so the ListView
                // shows the reloaded questions without a new adapter.
                questionAdapter.updateQuestionList(myQuestions);
            } else if (estQuestionBonus == false && aDesIndices == false) {
                myQuestions = myCircuit.getLieu(numeroLieu).getValidation().getQuestions();

                questionAdapter.updateQuestionList(myQuestions);
            } else {
                myClues = myCircuit.getLieu(numeroLieu).getClues();

                clueAdapter.updateClueList(myClues);
            }
        } else {
            try {
                myCircuit = Files.load(getApplicationContext(), myCircuit);
            } catch (IOException e) {
                Log.e("Rallye-Err", "Erreur fichier DisplayQuestionsList ligne 285", e);
            } catch (ClassNotFoundException e) {
                Log.e("Rallye-Err", "Erreur fichier DisplayQuestionsList ligne 287", e);
            }
            myInformations = myCircuit.getLieu(numeroLieu).getInformation();

            informationAdapter.updateInformationList(myInformations);
        }

        // Save the modifications.
        try {
            // The circuit is saved after every return from a detail activity, in all modes, even
            // if the load above failed.
            Files.save(getApplicationContext(), myCircuit);
        } catch (NullPointerException ex) {
            Log.e("Rallye-Err", "Problème ", ex);
        } catch (IOException e) {
            Log.e("Rallye-Err", "Erreur fichier DisplayQuestionsList ligne 299", e);
        }
    }

    public void onClickValiderReponses(View v) {

        // Bonus answers are returned at once; validation answers need an explicit confirmation
        // first.
        if (estQuestionBonus) {
            exit();
        } else {
            AlertDialog ad = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Confirmer les réponses")
                    .setMessage("Êtes-vous sûr de vouloir valider les réponses sélectionnées?")
                    .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Only the Valider button reaches exit; Annuler just closes the dialog
                            // and leaves the list open.
                            exit();
                        }
                    })
                    .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();

            ad.show();
        }
    }

}
