package com.quasaren.rallye;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.utilities.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/*
 * Fenêtre d'accueil
 * Permet d'accéder à un circuit ou d'en télécharger un nouveau.
 */
public class MainActivity extends ActionBarActivity {

	
	// liste de circuits enregistrés
	private ArrayList<Circuit> circuitList;

	// liste des circuits affichés. A synchroniser avec le vecteur de circuits.
	private ArrayAdapter<String> listAdapter;

	// position du circuit sélectionné dans la liste
	private int listPosition;

	private TextView t_descriptionTitre;
	private ImageView b_buttonAdd;
	private ImageView b_buttonSupprimer;
	private ImageView b_buttonOuvrir;

	// éléments distinguant la requête de l'activité
	private static final int backReturnMainActivity = 12;
	/**
	 * Request code used when starting AddRally.
	 */
	private static final int addRallyRC = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
	
	@Override
	protected void onResume() {
		// The adapter is rebuilt and the list reloaded from "saveCircuits" on every resume. The
		// display therefore always matches the saved file.
		super.onResume();
		
		ListView rallyeListView = (ListView) findViewById(R.id.listViewRallyeList);
		
		listAdapter = new ArrayAdapter<>(this, R.layout.cell);
		rallyeListView.setAdapter(listAdapter);
		
		// ouverture du fichier de sauvegarde
		load();

		for (Circuit c : circuitList)
			listAdapter.add(c.getTitle());

		//ajouter un circuit
		b_buttonAdd = (ImageView) findViewById(R.id.buttonAdd);
		
		//ouvrir un circuit
		b_buttonOuvrir = (ImageView) findViewById(R.id.buttonOuvrir);

		//supprimer un circuit
		b_buttonSupprimer = (ImageView) findViewById(R.id.buttonSupprimer);

		//titre de la description
		t_descriptionTitre = (TextView) findViewById(R.id.textViewDescTitre);
		t_descriptionTitre.setBackgroundColor(Color.DKGRAY);
		
		// -1 means nothing is selected. The open and delete actions do nothing while it is
		// negative.
		listPosition=-1;
		
		rallyeListView.setEnabled(true);
		rallyeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		        listPosition = position;

		        b_buttonOuvrir.setBackgroundResource(R.drawable.etape_en_cours32_res);
		        b_buttonSupprimer.setBackgroundResource(R.drawable.delete_icon_32_res);
		    }
		});

		initButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Writing on every pause keeps the file in step with additions and deletions.
		save();
	}

	/*
	 * écriture dans un fichier
	 * 
	 * Sauvegarde la liste des circuits dans un fichier sur le téléphone.
	 * 
	 * utilise un ObjectOutputStream pour écrire la liste des circuits dans le fichier
	 * 
	 * "saveCircuits"
	 */
	private void save() {
		// The whole list is rewritten each time, replacing the previous file content. The streams
		// are closed even when writing fails.
		try (FileOutputStream fos = openFileOutput("saveCircuits", MODE_PRIVATE);
				ObjectOutputStream os = new ObjectOutputStream(fos)) {
			os.writeObject(circuitList);
		} catch (Exception e) {
			Log.e("Rallye-Err", "Erreur MainActivity:118", e);
		}
	}

	/*
	 * lecture du fichier de sauvegarde
	 * 
	 * utilise un ObjectInputStream pour lire la liste des circuits dans le fichier
	 * 
	 * "saveCircuits". En cas d'erreur, la liste est vide.
	 */
	@SuppressWarnings("unchecked")
	private void load() {
		try (FileInputStream fis = openFileInput("saveCircuits");
				ObjectInputStream is = new ObjectInputStream(fis)) {
			circuitList = (ArrayList<Circuit>) is.readObject();
		} catch (Exception e) {
			Log.e("Rallye-Err", "Erreur MainActivity.java:136", e);
			circuitList = new ArrayList<>();
		}
	}

	/*
	 * initialisation de l'état des boutons affichés.
	 */
	private void initButtons() {
		b_buttonAdd.setBackgroundResource(R.drawable.add_icon32_res);

		// Both action icons use their disabled look until a row is chosen. The welcome text
		// depends on whether the list is empty.
		if (listPosition < 0) {
			b_buttonOuvrir.setBackgroundResource(R.drawable.etape_en_cours_disabled_32);
			b_buttonSupprimer.setBackgroundResource(R.drawable.delete_icon_disabled_32);

			if (listAdapter.getCount() < 1) {
				t_descriptionTitre
						.setText("Bienvenue dans l'application Rallye.\n\n"
								+ "Votre liste de circuit est vide. Vous pouvez dès à présent télécharger de nouveaux circuits via le bouton dédié.");
			} else {
				t_descriptionTitre
						.setText("Bienvenue dans l'application Rallye.\n\n"
								+ "Après avoir sélectionné un circuit dans la liste ci-dessous, vous pouvez y accéder ou le supprimer.\n\n"
								+ "Vous pouvez aussi ajouter un nouveau circuit.");
			}
		} else {
			b_buttonOuvrir.setBackgroundResource(R.drawable.etape_en_cours32_res);
			b_buttonSupprimer.setBackgroundResource(R.drawable.delete_icon_32_res);

			t_descriptionTitre
					.setText("Bienvenue dans l'application Rallye.\n\n"
							+ "Après avoir sélectionné un circuit dans la liste ci-dessous, vous pouvez y accéder ou le supprimer.\n\n"
							+ "Vous pouvez aussi ajouter un nouveau circuit");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Ajout d'un circuit.
	 * Démarrage de l'activité d'ajout.
	 */
	public void onClickAddButton(View v) {
		Intent requestRallye = new Intent(MainActivity.this, AddRally.class);
		requestRallye.putExtra("listeRallyes", circuitList);
		startActivityForResult(requestRallye, addRallyRC);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		int action = intent == null ? 0 : intent.getExtras().getInt("action_requested");
		Circuit serialCir;
		if (action == backReturnMainActivity) {
			serialCir = (Circuit) intent.getExtras().getSerializable("CIRCUIT");
		}

		// Retour de l'activité d'ajout de circuit.
		if (resultCode == RESULT_OK) {
			boolean ecrasement = intent.getExtras().getBoolean("Ecrasement");
			// When overwriting, the old entry and its progress file are removed before the new
			// circuit is added. The new circuit is appended at the end rather than put back at the
			// old index.
			if (ecrasement) {
				int index = intent.getExtras().getInt("IndiceRallyeAEcraser");
				// Must run before circuitList.remove, because it reads the id and user id from
				// circuitList at this index.
				deleteProgress(index);
				listAdapter.remove(listAdapter.getItem(index));
				circuitList.remove(index);
				save();

			}
			Circuit tmp = (Circuit) intent.getSerializableExtra("CIRCUIT");
			circuitList.add(tmp);
			listAdapter.add(tmp.getTitle()); // afficher le titre du circuit
			save();
			listAdapter.notifyDataSetChanged();// maj de la liste d'affichage des
												// circuits
			listPosition = -1;

			initButtons();
		} else { // l'activité d'ajout a été annulée.
			listPosition = -1; // désélection dans la liste.
		}
	}

	/**
	 * Suppression du circuit sélectionné.
	 */
	public void onClickDeleteButton(View v) {
		
		if (listPosition >= 0) {
			// alerter l'utilisateur de la suppression
			new AlertDialog.Builder(this)
					.setTitle("Suppression d'un rallye.")
					.setMessage("Vous êtes sur le point de supprimer le rallye \""
									+ listAdapter
											.getItem(listPosition)
									+ "\".")
					// Negative button
					.setNegativeButton("Annuler",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Close dialog, nothing to do
								}
							})
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked again because the selection can be reset, for example by
							// onResume, between showing the dialog and the click.
							if (listPosition >= 0 ) {
								// recherche du dossier sur le téléphone
								File directory = getDir(circuitList.get(listPosition).getId(), MODE_PRIVATE);
								// vérification de l'existence du dossier et de son contenu.
								if(directory.isDirectory()) {
									// suppression du dossier et de son contenu.
									String[] children = directory.list();
									// File.delete only removes empty directories, so the
									// directory's files are deleted first. Only one level of
									// content is removed.
									for (int i = 0; i < children.length; i++) {
										new File(directory, children[i]).delete();
									}
									directory.delete();
								}
							
								// Called before removing the entry, since it reads the circuit at
								// listPosition.
								deleteProgress(listPosition);
							
								listAdapter.remove(listAdapter.getItem(listPosition));
								circuitList.remove(listPosition);
								save();
									
								listPosition = -1;
								b_buttonOuvrir.setBackgroundResource(
										R.drawable.etape_en_cours_disabled_32);
								b_buttonSupprimer.setBackgroundResource(
										R.drawable.delete_icon_disabled_32);
								if (listAdapter.getCount() < 1) {
									t_descriptionTitre
											.setText("Bienvenue dans l'application Rallye.\n\n"
													+ "Votre liste de circuit est vide. Vous pouvez dès à présent télécharger de nouveaux circuits via le bouton dédié.");
								}
							}
						}
					}).show();
		}
	}

	/*
	 * Supprime le fichier d'avancement du circuit à la position donnée.
	 */
	private void deleteProgress(int position) {
		// supprimer fichier d'avancement existant
		File previousProgress;
		try {
			// The progress file is named "CIRCUIT_<id>_<userId>" in the app files directory; id 4
			// and user 7 give "CIRCUIT_4_7". Errors, including a bad index, are only logged.
			previousProgress = new File(
					getApplicationContext().getFilesDir().getAbsolutePath(),
					"CIRCUIT_" + circuitList.get(position).getId() + "_"
					+ circuitList.get(position).getUserId());
			if (previousProgress.exists()) {
				previousProgress.delete();
			}
		} catch (Exception e1) {
			Log.e("Rallye-Err","Erreur pendant la suppression d'un fichier d'avancement",e1);
		}
	}

	/**
	 * Ouvre la page du circuit sélectionné.
	 */
	public void onClickOpenButton(View v) {
		if (listPosition >= 0){
			Circuit circuitClicked = circuitList.get(listPosition);
			File previousProgress;
			previousProgress = new File(
				getApplicationContext().getFilesDir().getAbsolutePath(),
				"CIRCUIT_" + circuitList.get(listPosition).getId() + "_"
				+ circuitList.get(listPosition).getUserId());
			// A saved progress file is loaded through Files.load; otherwise the circuit is passed
			// on exactly as stored in the list.
			if (previousProgress.exists()) {
				try {
					circuitClicked = Files.load(getApplicationContext(), circuitClicked);

					Intent requestRallye = new Intent(MainActivity.this, RallyDescription.class);
					requestRallye
							.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
					requestRallye.putExtra("CIRCUIT", circuitClicked);
					startActivity(requestRallye);
				} catch (Exception e) {
					Log.e("Rallye-Err", "Erreur MainActivity:341", e);
				}
			} else {
				try {
					Intent requestRallye = new Intent(
							MainActivity.this, RallyDescription.class);
					requestRallye.setAction("com.hmkcode.android.ANOTHER_ACTIVITY");
					requestRallye.putExtra("CIRCUIT", circuitClicked);
					startActivity(requestRallye);
				} catch (Exception e) {
					Log.e("Rallye-Err", "Erreur MainActivity:352", e);
				}
			}
		}
	}

	/*
	 * Touche retour appuyée. On affiche l'écran d'accueil du téléphone.
	 */
	@Override
	public void onBackPressed() {
		// affichage de l'écran d'accueil
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		// Back shows the home screen instead of finishing the activity, so the circuit list stays
		// in this task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
}
