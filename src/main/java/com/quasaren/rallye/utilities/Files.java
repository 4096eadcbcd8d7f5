/*
 * Saves a Circuit as a serialized object in the app's private storage, under a name built from the
 * circuit id and team id, so save and load with the same ids use the same file. It also builds the
 * form that reports one validated place and posts it to the results server. SendCircuitToUrl calls
 * those two methods in sequence from a background thread, because sendToUrl blocks on the network.
 */
package com.quasaren.rallye.utilities;

import android.content.Context;
import android.util.Log;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Question;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe s'occupant de lire/écrire le fichier circuit dans l'espace interne à l'application
 */

public class Files
{
	/**
	 * Charge un circuit à l'aide de son identifiant
	 * @param pApplicationContext : @see Context : C'est une interface permettant d'accéder aux ressources de l'application
	 * @param pCircuit : le circuit à charger
	 */
	public static Circuit load(Context pApplicationContext, Circuit pCircuit) throws IOException, ClassNotFoundException
	{
		// Delegates with the circuit's own ids, so it reads back exactly what save wrote for this
		// circuit.
		return load(pApplicationContext, pCircuit.getId(), pCircuit.getUserId());
	}
	
	/**
	 * Charge un circuit à l'aide de son identifiant
	 * @param pApplicationContext : @see Context : C'est une interface permettant d'accéder aux ressources de l'application
	 * @param pCircuitId : identifiant du circuit à charger
	 * @param pUserId : identifiant de l'équipe
	 * Les InputStream et OutputStream représentent respectivement des flux de lecture et d'écriture.
	 */
	public static Circuit load(Context pApplicationContext, String pCircuitId, String pUserId) throws IOException, ClassNotFoundException
	{
		// Uses the same file name pattern as save, and try-with-resources closes both streams; a
		// missing file raises FileNotFoundException, which is an IOException.
		try (FileInputStream fis = pApplicationContext.openFileInput("CIRCUIT_" + pCircuitId + "_" + pUserId);
				ObjectInputStream ois = new ObjectInputStream(fis))
		{
			// The cast throws ClassCastException if the file holds some other type.
			return (Circuit) ois.readObject();
		}
	}

	/**
	 * Overwrites the circuit's file, in private mode, with its serialized form. A null context or
	 * circuit is caught and logged, so the caller gets no exception for it; write and close
	 * failures still propagate as IOException.
	 */
	public static void save(Context pApplicationContext, Circuit myCircuit) throws IOException
	{
		ObjectOutputStream oos = null;
		try
		{
			//Stockage avec Object stream
			try
			{
				oos = new ObjectOutputStream(pApplicationContext.openFileOutput("CIRCUIT_"
					+ myCircuit.getId() + "_" + myCircuit.getUserId(), Context.MODE_PRIVATE));
				oos.writeObject(myCircuit);
			}
			catch (NullPointerException npe)
			{
				if (pApplicationContext == null)
				{
					Log.e("Rallye-Err", "Files.java ligne 52 : applicationContext est nul ");
				}
				if (myCircuit == null)
				{
					Log.e("Rallye-Err", "Files.java ligne 54 : circuit est nul ");
				}
			}
		}
		finally
		{
			// Closing also flushes the object stream's buffer, so it sits in finally and runs even
			// after a failed write.
			if (oos != null)
				oos.close();
		}
	}

	/**
	 * Builds the results form for the place at index numero, or returns null when building the
	 * JSON fails. The place must have a validation date, because its time is read without a check.
	 */
	public static RequestBody getValuesToSendFromCircuit(Circuit pCircuit, int numero)
	{
		RequestBody formBody = null;
		try
		{
			String dateFinEtape = ""+pCircuit.getLieu(numero).getDateValidationStage().getTime();
			// Keeps the first ten digits of the epoch milliseconds, which for a 13-digit value is
			// whole seconds: 1234567890123 becomes "1234567890".
			dateFinEtape = dateFinEtape.substring(0, 10);
			Log.v("Rallye-Files-pts", ""+pCircuit.getLieu(numero).getNbStagePoints());
			Log.v("Rallye-Files-DF1", ""+pCircuit.getLieu(numero).getDateValidationStage());
			Log.v("Rallye-Files-DF2", ""+dateFinEtape);
			Log.v("Rallye-Files-DF3", ""+pCircuit.getLieu(numero).getDateValidationStage().getTime());
			Log.v("Rallye-Files-DF4", pCircuit.getLieu(numero).getDateEtapeFormat());
			JSONObject validations = new JSONObject();
			//Si l'étape à des questions
			if (pCircuit.getLieu(numero).getValidation().getQuestions() != null && pCircuit.getLieu(numero).getValidation().getQuestions().size() > 0)
			{
				// i advances together with the for-each loop, so get(i) is the same question as
				// question.
				int i = 0;
				//On stocke les questions et leurs réponses dans un JSONObject : questions
				JSONObject questions = new JSONObject();
				for (Question question : pCircuit.getLieu(numero).getValidation().getQuestions())
				{
					//On stocke une question et ses réponses dans un JSONObject : questionEtReponses
					JSONObject questionEtReponses = new JSONObject();
					//Si c'est une question ouverte
					if (pCircuit.getLieu(numero).getValidation().getQuestions().get(i).isOpenQuestion())
					{
						//On enregistre la réponse
		                questionEtReponses.put("reponse", pCircuit.getLieu(numero).getValidation().getQuestions().get(i).getOpenResponse());
					}
					//Si c'est une question fermée
					else
					{
						//On enregistre les réponse cochées ou non
						JSONArray answers = new JSONArray();
		                // A closed question's answers are sent as booleans in option order, one
		                // per choice.
		                for (boolean b : pCircuit.getLieu(numero).getValidation().getQuestions().get(i).getUserResponse())
						{
							answers.put(b);
						}
                		questionEtReponses.put("reponse", answers);
		            }
		            // Entries are keyed by question id, so a repeated id overwrites the earlier
		            // entry.
		            questions.put(question.getId(), questionEtReponses);
					i++;
				}
				validations.put("questions", questions);
			}
            // A place that has a date but was validated neither by GPS nor by questions scores 0;
            // any other place sends its stage points.
            if (!pCircuit.getLieu(numero).getValidation().isValidationByGPS()
			&& !pCircuit.getLieu(numero).getValidation().isValidationByQuestions()
			&& pCircuit.getLieu(numero).getDateValidationStage() != null)
            {
				validations.put("points", 0);
            }
            else
            {
                validations.put("points", pCircuit.getLieu(numero).getNbStagePoints());
            }
			if (pCircuit.getLieu(numero).getValidation().isValidationByGPS())
			{
				validations.put("gps", true);
			}
			else
			{
				validations.put("gps", false);
			}
		JSONObject bonus = new JSONObject();
		//Si l'étape a des questions bonus
		if (pCircuit.getLieu(numero).getQuestions() != null && pCircuit.getLieu(numero).getQuestions().size() > 0)
		{
			//On stocke les questions et leurs réponses dans un JSONObject : questions
			JSONObject questions = new JSONObject();
			// Bonus questions are keyed by id the same way, and each one carries its own points
			// from getNbBonusPoints(i).
			for (int i = 0; i < pCircuit.getLieu(numero).getQuestions().size(); i++)
			{
				String id = pCircuit.getLieu(numero).getQuestions().get(i).getId();
				//On stocke une question et ses réponses dans un JSONObject : questionEtReponses
				JSONObject questionEtReponses = new JSONObject();
				//Si c'est une question ouverte
				if (pCircuit.getLieu(numero).getQuestions().get(i).isOpenQuestion())
				{
					//On enregistre la réponse
					questionEtReponses.put("reponse", pCircuit.getLieu(numero).getQuestions().get(i).getOpenResponse());
				}
				//Si c'est une question fermée
				else
				{
					//On enregistre les réponse cochées ou non
					JSONArray answers = new JSONArray();
					for (boolean b : pCircuit.getLieu(numero).getQuestions().get(i).getUserResponse())
					{
						answers.put(b);
					}
					questionEtReponses.put("reponse", answers);
				}
					questionEtReponses.put("points", pCircuit.getLieu(numero).getNbBonusPoints(i));
					questions.put(id, questionEtReponses);
				
			}
			bonus.put("questions", questions);
		}
		// validation and bonus travel as JSON text inside form fields; with no bonus questions the
		// bonus field is "{}", and with no validation questions there is no questions key.
		formBody = new FormBody.Builder()
			.add("equipeId", pCircuit.getUserId())
			.add("circuitId", pCircuit.getId())
			.add("etapeId", pCircuit.getLieu(numero).getId())
			.add("pointsRestantsEtape", ""+pCircuit.getLieu(numero).getNbStagePoints())
			.add("dateValidationEtape", dateFinEtape)
			.add("validation", validations.toString())
			.add("bonus", bonus.toString())
			.build();
		}
		catch (JSONException e)
		{
			Log.e("Rallye-Err", "Erreur Files.java:178", e);
		}
		return formBody;
	}

	/**
	 * Posts the form synchronously, so it must run off the main thread. Only network failures
	 * throw IOException; an HTTP error status is just logged along with the body.
	 */
	public static void sendToUrl(RequestBody formBody) throws IOException
	{
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
			.url("http://app-server.example/index.php/course/send_results")
			.addHeader("charset", "UTF-8")
			.post(formBody)
			.build();
			Response response = client.newCall(request).execute();
			Log.v("Rallye-Files-response", ""+response.body().string());
	}
}
