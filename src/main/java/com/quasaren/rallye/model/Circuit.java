package com.quasaren.rallye.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Représente un circuit ou un rallye.
 * Un rallye possède une date de fin de parcours.
 * 
 */
public class Circuit implements Serializable {
	
	/**
	 * Le format de date sera toujours le même
	 */
	private static DateFormat dateFormat = DateFormat.getDateTimeInstance();
	
	/** Identifiant du circuit */
	private String id;
	
	/** circuit ou rallye */
	private String type;
	
	/** Titre du circuit */
	private String title;
	
	/** Liste des descriptions liées au circuit */
	private ArrayList<Description> description;
	
	/** La difficulté */
	private int difficulty;
	
	/** La liste des lieux à visiter */
	private ArrayList<Place> places;
	
	/**
	 * Identifiant de l'utilisateur qui a téléchargé
	 * le circuit.
	 */
	private String userId;
	
	/**
	 * L'adresse du circuit
	 */
	private String address;
	
	/**
	 * La date à laquelle le rallye a été terminé.
	 * Si null : rallye en cours.
	 */
	private Date terminatedDate;
	
	/**
	 * @param id
	 * @param type
	 */
	public Circuit(String id, String type) {
		// Only id and type are set. Places, description and title stay null until their setters
		// run. A null terminatedDate marks a rally still in progress.
		this.id = id;
		this.type = type;
		terminatedDate = null;
	}



	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}



	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}



	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}



	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}



	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}



	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}



	/**
	 * @return the description
	 */
	public ArrayList<Description> getDescription() {
		return description;
	}



	/**
	 * @param description the description to set
	 */
	public void setDescription(ArrayList<Description> description) {
		this.description = description;
	}



	/**
	 * @return the difficulty
	 */
	public int getDifficulty() {
		return difficulty;
	}



	/**
	 * @param difficulty the difficulty to set
	 */
	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}



	/**
	 * @return le lieu à l'index spécifié
	 */
	public Place getLieu(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0..nbPlaces()-1, and fails if
		// places was never set.
		return places.get(index);
	}

	/**
	 * @param places the places to set
	 */
	public void setPlaces(ArrayList<Place> places) {
		this.places = places;
	}



	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}



	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}



	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * @return true if this is a rally, otherwise false
	 */
	public boolean isRallye() {
		// This is an exact, case-sensitive match on "rallye". type must not be null or this
		// throws.
		return type.contentEquals("rallye");
	}
		
	/**
	 * @return the terminatedDate
	 */
	public Date getTerminatedDate() {
		return terminatedDate;
	}

	/**
	 * @param terminatedDate the terminatedDate to set
	 */
	public void setTerminatedDate(Date terminatedDate) {
		this.terminatedDate = terminatedDate;
	}

	/**
	 * Retourne le nombre de points gagnés par stade.
	 * @return
	 */
	public int nbPoints() {
		//Il faut regarder pour chaque lieu le nombre de points gagnés
		int nbPoints = 0;
		// Unlike nbPlaces, there is no null check here, so setPlaces must have run first. Each
		// place adds 0 until GPS or questions have validated it.
		for (Place place : places) {
			nbPoints += place.getNbStagePoints();
		}
		return nbPoints;
	}
	
	/**
	 * Retourne le nombre de points gagnés en bonus.
	 * @return
	 */
	public int nbBonusPoints() {
		int nbPointsBonus = 0;
		// Only correct answers of places that have a local validation date count, so the sum stays
		// 0 until a stage is validated.
		for (Place place : places) {
			nbPointsBonus += place.getNbBonusPoints();
		}
		return nbPointsBonus;
	}
	
	@Override
	public String toString() {
		StringBuilder info = new StringBuilder(); 
		// The date uses the default locale's date-time style, which is captured once when the
		// class loads.
		info.append("Circuit : ").append(title).append('\n').
		append(terminatedDate == null ? " En cours" : " Terminé le " + dateFormat.format(terminatedDate)).append('\n');
		
		for (Place place : places) {
			// Every place must have a Validation set, because its log is appended unconditionally.
			info.append(place.toLog()).append(place.getValidation().toLog());
		}		
		// The total is stage points plus bonus points, for example 10 + 4 gives 14.
		info.append('\n').append("Points d'étapes : ").append(nbPoints()).append('\n').
		append("Points bonus : ").append(nbBonusPoints()).append('\n').
		append("Soit au total : ").append(nbPoints() + nbBonusPoints()).append('\n');
				
		return info.toString();
	}
	
	/**
	 * @return le nombre de places de ce circuit
	 */
	public int nbPlaces() {
		// A circuit whose places were never set counts as 0 places.
		return this.places == null ? 0 : places.size();
	}

	/**
	 * @return le nombre de points que ce rallye donne
	 */
	public int getNbRallyPoints() {
		int total = 0;
		// This is the maximum a rally can give: all question points plus each place's validation
		// points, whether the answers are right or not. Example: questions worth 2 and 3 with a
		// validation worth 5 add 10 for that place.
		for (Place place : places) {
			total += place.getTotalNbBonusPoints() + place.getValidation().getPoint();
		}
		return total;
	}
}
