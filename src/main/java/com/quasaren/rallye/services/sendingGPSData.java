/*
 * Runs a started, unbound background service that follows the phone by GPS for the current place
 * of a circuit, which arrives with its place index in the start intent. onStartCommand holds a
 * partial wake lock and, when the place index changes, registers a fresh MyLocationListener with
 * the location manager. Each fix becomes a local speed broadcast and is posted to the server
 * through SendGPS. For places validated by position, the fix is also compared with the target
 * point: this tightens or loosens the update rate, and once close enough it marks the place
 * validated and opens its description. The circuit, place index, target point, delays and previous
 * fix are service fields shared by the listener and the upload.
 */
package com.quasaren.rallye.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quasaren.rallye.MyDialogGPS;
import com.quasaren.rallye.PlaceDescription;
import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.utilities.Files;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Un Service est une tâche en arrière plan qui n'a pas d'interface mais qui permet d'effectuer
 * des opérations en même temps que d'autres opérations sont effectuées dans d'autres activity.
 * ici, pendant que l'utilisateur fait une activité quelconque, le GPS se lance et envoie
 * les nouvelles positions au serveur
 */

public class sendingGPSData extends Service
{
    /**
     * Délai entre 2 vérifications de la position par le GPS
     */
    private long timeDelay;

    /**
     * Distance entre 2 vérifications de la position par le GPS
     */
    private float distanceDelay;

    /**
     * Variable pour détecter le changement de lieu
     */
    private int lastNumber;

    /**
     * Permet d'empêcher le téléphone de se mettre en veille
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Variable correspondant au Circuit en cours auquel l'utilisateur s'est connecté
     */
    private Circuit myCircuit;

    /**
     * @see Context : C'est une interface permettant d'accéder aux ressources de l'application
     */
    private Context context;

    /**
     * Gestionnaire de position qui permet d'obtenir la position GPS actuelle
     */
    private LocationManager myLocationManager;

    /**
     * Ecouteur de l'évènement GPS qui sert à l'actualisation de la position GPS
     */
    private MyLocationListener myLocationListener;

    /**
     * Variable qui correspond au lieu en cours sur le circuit
     */
    private int locationNumber;

    /**
     * Variable qui est créé en fonction de {@link sendingGPSData#locationNumber}, correspond à un lieu
     */
    private Location myLocation;

    /**
     * Update settings passed in pairs to newUpdatesGPS: each T is a minimum time in milliseconds
     * and each D a minimum distance in meters, chosen by the distance band to the target place.
     */
    private final long T1 = 1000, T2 = 1000, T3 = 1000, T4 = 1000, TDEF = 1000;
    /**
     * The D values grow tenfold from band to band, so the farther the place is, the less movement
     * triggers updates; DDEF is used once the place index is at or past the number of places.
     */
    private final float D1 = 1, D2 = 10, D3 = 100, D4 = 1000, DDEF = 2500;
    /**
     * The previous fix is held on the service rather than the listener, so speed still works after
     * the listener is replaced; it is null until the first fix, which therefore sends no speed
     * broadcast.
     */
    private Location lastLocalisation = null;
    /**
     * Action of the local broadcast that carries the speed, built from this class name to tie it
     * to this service; receivers register for it through LocalBroadcastManager.
     */
    public static final String ACTION_LOCATION_BROADCAST = sendingGPSData.class.getName() + "LocationBroadcast";
    /**
     * Key of the float extra holding the speed in km/h.
     */
    public static final String EXTRA_SPEED = "extra_speed";

    /**
     * Constructeur par défaut initialisant les variables.
     * Le constructeur par défaut est appelé quand on lance le service à l'aide de {@link Context#startService(Intent)}
     */
    public sendingGPSData()
    {
    	// -1 matches no non-negative place index, so the first start is always treated as a change
    	// of place and registers the listener.
    	lastNumber = - 1;
    }

    /**
     * La méthode <i>onBind()</i> gère le côté client du service
     * @param pIntent : intention du service actuel
     * @return le client, <i>null</i> puisque c'est un service complétement autonome
     */
    @Override
    public IBinder onBind(Intent pIntent) 
    {
        // Returning null means no component can bind; the service is driven only through start
        // intents.
        return null;
    }

    /**
     * La méthode <i>onStartCommand()</i> est appelée à chaque démarrage du service
     * @param pIntent	: intent contenant toutes les informations du service
     * @param pFlags	: flags modifiant le comportement du service
     * @param pStartId  : identifiant du service
     * @return START_STICKY, pour que le service soit relancé s'il est arrêté
     */
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId)
    {
    	// With START_STICKY the system may restart the service with a null intent; that start
    	// leaves all state as it was.
    	if (pIntent != null)
    	{
	    	//Récupération des informations concernant le circuit dans le service
	    	myCircuit = (Circuit)pIntent.getSerializableExtra("CIRCUIT");
	    	// Without a circuit extra nothing is set up; the place index is only read once a
	    	// circuit is present.
	    	if (myCircuit != null)
	    	{
		    	// getExtras() is non-null here because the circuit extra was just found in it.
		    	locationNumber = pIntent.getExtras().getInt("NUMEROLIEU");
		    	context = this;
		    	// The target point is only built for places validated by position; for other
		    	// places myLocation keeps its earlier value, and the listener does not read it
		    	// because its own check also requires isPosition.
		    	if (myCircuit.getLieu(locationNumber).getValidation().isPosition())
		    	{
		    		myLocation = new Location("POINT_LOCATION");
		    		myLocation.setLatitude(myCircuit.getLieu(locationNumber).getValidation().getCoordinates().getLatitude());
		    		myLocation.setLongitude(myCircuit.getLieu(locationNumber).getValidation().getCoordinates().getLongitude());
		    	}
		    	// On the first start myLocationManager is still null, so stopGPS throws and the
		    	// exception is only logged; on later place changes it removes the old listener
		    	// before the new one is registered below.
		    	if (lastNumber != locationNumber)
		    	{
        			try
        			{
		    			stopGPS();
        			}
        			catch (Exception e)
        			{
        				Log.e("Rallye-Err", "Premier lieu "+e);
        			}
	    		}
		    	//On empêche la mise en veille du téléphone via un WakeLock
		    	PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		    	// Le WakeLock d'un démarrage précédent est libéré avant d'être remplacé
		    	if (wakeLock != null && wakeLock.isHeld())
		    	{
		    		// Each start acquires a new lock, so releasing the old one first keeps
		    		// repeated starts from leaving several locks held.
		    		wakeLock.release();
		    	}
		    	wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotSleep");
		    	// A partial wake lock keeps the CPU running while the screen is off, so fixes are
		    	// still handled; onDestroy releases it.
		    	wakeLock.acquire();
		
		    	// Utilisation d'un LocationManager afin de vérifier la position du téléphone sur une période
		    	// de temps donnée
		    	// Le gestionnaire de localisation (location), récupère l'auditeur de localisation
		    	// en les affectant au fournisseur de services de données de localisation.
		    	myLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		    	// For places validated by position the first delays are 1 ms and 1 m, so fixes
		    	// come as fast as possible until the first one lets newUpdatesGPS choose a band;
		    	// (1, 1) equals no band pair, so that first choice always re-registers. Other
		    	// places use 1000 ms and 1000 m.
		    	if (myCircuit.getLieu(locationNumber).getValidation().isPosition())
		    	{
		    		timeDelay = 1;
		            distanceDelay = 1;
		    	}
		    	else
		    	{
		    		timeDelay = 1000;
		            distanceDelay = 1000;
		    	}
		    	// Registration only happens on a change of place; a new start for the same place
		    	// keeps the current listener and its rate.
		    	if (lastNumber != locationNumber)
		    	{
		    		// On vérifie si l'on a changé de lieu ou non et on lance le GPS dans le deuxième cas
		    		Log.v("Rallye-SGPSD-Lieu", "Changement de lieu");
	    			lastNumber = locationNumber;
		            // A new listener object starts unpaused.
		            myLocationListener = new MyLocationListener();
	        		myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, timeDelay, distanceDelay, myLocationListener);
		    	}
	    	}
    	}
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the intent.
        return Service.START_STICKY;
    }

    /**
     * Cette méthode est appelée quand la tache est détruite,
     * pour éviter les fuites en mémoire.
     * Elle arrête le GPS et libère le WakeLock.
     */
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        Log.v("Rallye-SGPSD-D", "destruction du service");
        // Relancé sans intent (START_STICKY), le service n'a ni GPS ni WakeLock
        if (myLocationManager != null)
        {
            stopGPS();
        }
        stopSelf();
        if (wakeLock != null && wakeLock.isHeld())
    	{
    		wakeLock.release();
    	}
    }

    /**
     * Fonction qui envoie les données en paramètres sur le serveur PHP
     * @param pPosition, le résultat de la localisation par le téléphone
     *
     */
    private void uploadGPS(Location pPosition) 
    {
    	String laTargetURL;
    	Log.v("Rallye-address", ""+myCircuit.getAddress());
    	laTargetURL = "http://app-server.example/index.php/";
        //Vérifie si le lien finit par un '/', sinon l'ajoute
        if (!laTargetURL.endsWith("/"))
        {
        	// The check leaves exactly one '/' before the endpoint path that is appended next.
        	laTargetURL += "/";
        }
        laTargetURL += "course/send_coordonnees";
        // The task receives the URL, latitude and longitude as strings, in that order; every
        // handled fix starts a new task, so the network call stays off the main thread.
        new SendGPS().execute(laTargetURL, String.valueOf(pPosition.getLatitude()), String.valueOf(pPosition.getLongitude()));
    }

    /**
     * Posts one position as a form with the team id, latitude and longitude. The response body is
     * only logged, and a network failure is logged and recorded in error, with no retry.
     */
    private class SendGPS extends AsyncTask<String, Void, Void>
    {
    	public final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    	private final OkHttpClient client = new OkHttpClient();
    	private String Error = null;
        private boolean error = false;

    	@Override
        protected Void doInBackground(String... params) 
        {//params[0] : le lien utilisé pour l'envoi, params[1] : la latitude, params[2] : la longitude
        	try
        	{
        		RequestBody formBody = new FormBody.Builder().add("idEquipe", myCircuit.getUserId()).add("latitude", params[1]).add("longitude", params[2]).build();
        		Request request = new Request.Builder()
        			.url(params[0])
        			.addHeader("charset", "UTF-8")
        			.post(formBody)
        			.build();
        		// execute() blocks until the server answers, which is why it runs in
        		// doInBackground and not in the location callback.
        		Response response = client.newCall(request).execute();
				Log.v("Rallye-SGPSD-response", ""+response.body().string());
        	}
        	catch (IOException ioe)
        	{
        		Log.e("Rallye-Err", "Erreur sendingGPSData.java:383", ioe);
        		error = true;
        	}
        	return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
        	super.onPostExecute(result);
        }
    }

    /**
     * Ecouteur de localisation : calcule la vitesse, adapte la fréquence des mises à jour GPS
     * selon la distance au lieu, envoie la position au serveur et valide le lieu
     * lorsque l'utilisateur s'y trouve.
     */
    private class MyLocationListener implements LocationListener 
    {
    	/**
    	 * The pause flag only gates the validation block of onLocationChanged; while paused, the
    	 * speed broadcast and lastLocalisation still update.
    	 */
    	boolean pause;
    	MyLocationListener()
    	{
    		pause = false;
    	}
        /**
         * Fonction lancée quand le GPS a connu une modification
         * @param location : l'objet Location de la nouvelle position
         */
        public void onLocationChanged(Location location)
        {
        	Log.v("Rallye-SGPSD-tick", "TICK "+locationNumber);
        	float vitesse = 0;
        	if (lastLocalisation != null)
        	{
        		float distanceParcourue = location.distanceTo(lastLocalisation);
        		long tempsParcours = (location.getTime() - lastLocalisation.getTime());
        		// Speed in km/h is meters over milliseconds times 3600: 50 m in 2000 ms gives
        		// 0.025 × 3600 = 90 km/h. Two fixes with the same time give a zero divisor, and
        		// the float result is then Infinity, or NaN if the distance is zero too.
        		vitesse = (distanceParcourue/tempsParcours) * 60 * 60;
        		Intent myIntent = new Intent();
				myIntent.setAction(ACTION_LOCATION_BROADCAST);
        		myIntent.putExtra(EXTRA_SPEED, vitesse);
				// The broadcast reaches local receivers only; context is the service itself, set
				// in onStartCommand.
				LocalBroadcastManager.getInstance(context).sendBroadcast(myIntent);
        	}
    		// Stored before the checks below, so speed is tracked even when validation is skipped.
    		lastLocalisation = location;
        	// Once the place is marked validated by GPS this block is skipped, so uploads, rate
        	// changes and validation stop until a new place index arrives.
        	if (!pause && myCircuit.getLieu(locationNumber).getValidation().isPosition() && !myCircuit.getLieu(locationNumber).getValidation().isValidationByGPS())
        	{
	        	float distanceAuLieu = location.distanceTo(myLocation);
	        	
	            // precision is compared with distanceTo, so it is used as a distance in meters.
	            int precision = myCircuit.getLieu(locationNumber).getValidation().getCoordinates().getPrecision();
	            
	            if (locationNumber < myCircuit.nbPlaces())
	            {
	            	// Example with a precision of 20 m: a speed above 200 km/h gives (TDEF, D1).
	            	// Otherwise 30 m lies in (20, 40] and gives (T1, D1), 100 m in (40, 400] gives
	            	// (T2, D2), and 1000 m in (400, 4000] gives (T3, D3). Anything at most 20 m or
	            	// above 4000 m falls to (T4, D4).
	            	if (vitesse > 200)
	                {
	                    newUpdatesGPS(TDEF, D1);
	                }
	                else if (distanceAuLieu > precision && distanceAuLieu <= precision*2)
	                {
	                    newUpdatesGPS(T1, D1);
	                }
	                else if(distanceAuLieu > precision*2 && distanceAuLieu <=precision*20)
	                {
	                    newUpdatesGPS(T2, D2);
	                }
	                else if(distanceAuLieu > precision*20 && distanceAuLieu <= precision*200)
	                {
	                    newUpdatesGPS(T3, D3);
	                }
	                else
	                {
	                    newUpdatesGPS(T4, D4);
	                }
	            }
	            else
	            {
					// A place index at or past the number of places uses the default pair.
					newUpdatesGPS(TDEF, DDEF);
	            }
	            // The position is uploaded on every handled fix, whatever band was chosen.
	            uploadGPS(location);
	            // Coming within precision meters marks the place validated and saves the circuit,
	            // so the flag survives a restart, then opens the place description; the flag also
	            // stops further handling in the block above.
	            if (myCircuit.getLieu(locationNumber).getValidation().isPosition() && locationNumber < myCircuit.nbPlaces())
	            {
	                // On réalise la vérification si l'on se trouve à la position du lieu
	                if (distanceAuLieu <= precision)
	                {
	                	// On prévient l'utilisateur
	                	myCircuit.getLieu(locationNumber).getValidation().setValidationByGPS(true);
	                	try
	    				{
	    					// Save failures are only logged; the description still opens with the
	    					// circuit held in memory.
	    					Files.save(context, myCircuit);
	    				}
	    				catch (NullPointerException npe)
	    				{
	    					Log.e("Rallye-Err", "Problème ", npe);
	    				}
	    				catch (IOException ioe)
	    				{
	    					Log.e("Rallye-Err", "Erreur fichier sendingGPSData ligne 277", ioe);
	    				}
	            		Intent pIntent = new Intent(context, PlaceDescription.class); 
	            		pIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            		// Starting an activity from a service context needs
	            		// FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK also removes the activities already
	            		// in that task. The extras repeat the circuit and place index plus a
	            		// SERVICE flag.
	            		pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    pIntent.putExtra("CIRCUIT", myCircuit);
	                    pIntent.putExtra("NUMEROLIEU", locationNumber);
	                    pIntent.putExtra("SERVICE", true);
	                    context.startActivity(pIntent);
	                }
	            }
        	}
        }

        /**
         * @param pTimeDelay : délai en ms entre 2 requetes GPS
         * @param pDistanceDelay : distance minimum parcourue entre 2 requetes GPS
         * Cette fonction permet de redemarrer l'ecouteur de localisation
         * si les requetes voulues precedemment sont differentes
         * Sinon, l'ecouteur n'est pas relancé
         */
		public void newUpdatesGPS(long pTimeDelay, float pDistanceDelay)
		{
			// Re-registering only when the pair changes avoids restarting GPS on every fix; the
			// fields are updated first, so the next call compares against the new pair.
			if (pTimeDelay != timeDelay || pDistanceDelay != distanceDelay)
			{
				timeDelay = pTimeDelay;
	            distanceDelay = pDistanceDelay;
				// The same listener object is removed and added again, so its pause flag is kept.
				myLocationManager.removeUpdates(myLocationListener);
				myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, pTimeDelay, pDistanceDelay, myLocationListener);
			}
		}

        /**
         * Met en pause le GPS afin d'eviter toutes les notifications lors de l'affichage de questions
         * Il va servir à ignorer les changement de position GPS lorsqu'une question est affichée
         */
		public void pauseGPS()
		{
			pause = true;
		}

        /**
         * Reprend le GPS après une pause
         * Il va servir à prendre en compte de nouveau les changement de position GPS
         */
		public void resumeGPS()
		{
			pause = false;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
		@Override
		public void onProviderEnabled(String provider)
		{
			
		}
		@Override
		public void onProviderDisabled(String provider)
		{
			//On affiche le paramétrage du GPS permettant d'activer l'ecoute des modification de localisation
			Intent pIntent = new Intent(context, MyDialogGPS.class); 
    		// NEW_TASK is required because context is the service, not an activity; the GPS
    		// settings dialog opens each time the provider is turned off.
    		pIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(pIntent);
		}

    }// Fin classe MyLocationListener

    /**
     * Permet d'arrêter le GPS en supprimant l'écouteur précédemment crée
     */
    public void stopGPS()
    {
        // myLocationManager must already be set by onStartCommand, otherwise this throws
        // NullPointerException; onStartCommand catches that case and onDestroy checks for it.
        myLocationManager.removeUpdates(myLocationListener);
    }
}// Fin classe Service
