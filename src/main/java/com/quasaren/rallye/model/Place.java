package com.quasaren.rallye.model;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Un lieu.
 * Un lieu peut être validé de deux façons différentes : question et/ou GPS
 * 
 */
public class Place implements Serializable {
		
	/**
	 * Le format de date utilisé par défaut
	 */
	private static DateFormat dateFormat = DateFormat.getDateTimeInstance();
	
	/** l'identifiant du lieu */
	private String id;
	
	/** le titre du lieu */
	private String title;
	
	/** liste des descriptions du lieu */
	private ArrayList<Description> description;
	
	/**
	 * La liste des questions associées à ce lieu
	 */
	private ArrayList<Question> questions;
	
	/** la liste des informations */
	private ArrayList<Information> information;
	
	/** la liste des indices pour ce lieu */
	private ArrayList<Clue> clues;
	
	/**
	 * La validation pour ce lieu.
	 * Ce lieu peut être validé par question et/ou par GPS.
	 */
	private Validation validation;
	
	/**
	 * La date à laquelle ce lieu a été validé localement.
	 */
	private Date dateValidationStage;
	
	/**
	 * La date à laquelle ce lieu a été validé sur le serveur;
	 * si elle est null, cela veut dire qu'on a pas encore envoyé
	 * les validations locales au serveur.
	 */
	private Date dateValidationServer;
	
	/**
	 * Le nombre de tentatives pour valider les questions.
	 */
	private int nbAttemps;
	
	/**
	 * Indicateur de la progression.
	 * Indique si l'utilisateur est en train de progresser
	 * ou non.
	 */
	private boolean inProgress;
	
	/**
	 * Permet de calculer le code à donner pour les indices.
	 * Le code est formé du 3e caractère du titre décalé d'une lettre,
	 * d'un nombre calculé à partir de l'identifiant du lieu,
	 * puis du 1er caractère du titre décalé d'une lettre.
	 *
	 * @param idLieu le répère du lieu dans le circuit
	 * @param titreLieu
	 * @return le code associée au lieu à visiter
	 */
	public static String codeDeverrouillage(int idLieu, String titreLieu) {
		// For idLieu 1 and title "Paris": 'r' becomes 's', the number is 102, and 'p' becomes 'q',
		// giving "s102q". The code depends only on the arguments, so the same place always gets
		// the same code.
		String codeDeverrouillage = "";
		
		// Lowercasing uses the default locale. Only a..z after lowercasing is shifted; anything
		// else, including accented letters, becomes "0".
		String s = titreLieu.toLowerCase();
		int tailleTitreLieu = s.length();
		
		if(tailleTitreLieu >= 3 && s.charAt(2) >= 'a' && s.charAt(2) <= 'z') {
			char c = s.charAt(2);
			// The shift wraps around, so 'z' becomes 'a'.
			if(c == 'z')
				c = 'a';
			else
				c++;
			codeDeverrouillage += c;
			
		} else {
			codeDeverrouillage += "0";
		}
		
		// Example: idLieu 1 gives ((1+3)*7+6)*3 = 102, and idLieu 0 gives 81.
		codeDeverrouillage += Integer.toString(((idLieu + 3)*7 + 6)*3);
		
		// A title shorter than 3 characters still uses its first character here. An empty title
		// gives "0" for both letters.
		if(tailleTitreLieu >= 1 && s.charAt(0) >= 'a' && s.charAt(0) <= 'z') {
			char c = s.charAt(0);
			if(c == 'z')
				c = 'a';
			else
				c++;
			codeDeverrouillage += c;
			
		} else {
			codeDeverrouillage += "0";
		}
		
		return codeDeverrouillage;
	}
    
    public Place(String id) {
        // A new place is not validated locally or on the server, has no failed attempts and is not
        // in progress.
        this.id = id;
        dateValidationStage = null;
        dateValidationServer = null;
        nbAttemps = 0;
        inProgress = false;
    }
    
    
    /**
	 * @return the inProgress
	 */
	public boolean isInProgress() {
		return inProgress;
	}
	
	/**
	 * @param inProgress the inProgress to set
	 */
	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}
    
    /**
	 * @return the clues
	 */
	public ArrayList<Clue> getClues() {
		return clues;
	}

	/**
	 * @param clues the clues to set
	 */
	public void setClues(ArrayList<Clue> clues) {
		this.clues = clues;
	}

    /**
	 * @return the validation
	 */
	public Validation getValidation() {
		return validation;
	}

	/**
	 * @param validation the validation to set
	 */
	public void setValidation(Validation validation) {
		this.validation = validation;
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
	 * @return the questions
	 */
	public ArrayList<Question> getQuestions() {
		return questions;
	}

	/**
	 * @param questions the questions to set
	 */
	public void setQuestions(ArrayList<Question> questions) {
		this.questions = questions;
	}
	
    /**
	 * @return the information
	 */
	public ArrayList<Information> getInformation() {
		return information;
	}

	/**
	 * @param information the information to set
	 */
	public void setInformation(ArrayList<Information> information) {
		this.information = information;
	}

	/**
	 * @return the dateValidationStage
	 */
	public Date getDateValidationStage() {
		return dateValidationStage;
	}

	/**
	 * @param dateValidationStage the dateValidationStage to set
	 */
	public void setDateValidationStage(Date dateValidationStage) {
		this.dateValidationStage = dateValidationStage;
	}

	/**
	 * @return the dateValidationServer
	 */
	public Date getDateValidationServer() {
		return dateValidationServer;
	}

	/**
	 * @param dateValidationServer the dateValidationServer to set
	 */
	public void setDateValidationServer(Date dateValidationServer) {
		this.dateValidationServer = dateValidationServer;
	}

	/**
	 * @return the nbAttemps
	 */
	public int getNbAttemps() {
		return nbAttemps;
	}

	/**
	 * @param nbAttemps the nbAttemps to set
	 */
	public void setNbAttemps(int nbAttemps) {
		this.nbAttemps = nbAttemps;
	}
	
	/**
	 * Permet d'incrémenter le nombre d'échecs
	 * pour valider les questions pour ce lieu.
	 */
	public void increaseNbAttemps() {
		// This counts failures. Only setNbAttemps resets or changes it otherwise.
		this.nbAttemps++;
	}
	
	/**
	 * @return un String qui possède les informations
	 * pour le log comme par exemple la date de validation
	 * ou si le lieu a été envoyé au serveur;
	 * utile pour le log à la fin du rallye
	 */
	public String toLog() {
		StringBuilder info = new StringBuilder();
		
		// Dates use the default locale's date-time style. A null server date means the local
		// validation has not been sent yet.
		info.append("Etape ").append(title).append(inProgress ? " (EN COURS)\n" : "").append('\n').
		append(dateValidationStage == null ? "Pas encore validé" : "Validé le " + dateFormat.format(dateValidationStage)).append('\n');
		
		info.append("Envoyé au serveur : ").
		append(dateValidationServer == null ? "Non" : "Oui le " + dateFormat.format(dateValidationServer)).append('\n');
		
		return info.toString();
	}
	
	/**
	 * @return
	 * 		true si le lieu a été validé par GPS;
	 * 		sinon false.
	 */
	public boolean isValidationByGPS() {
		// Returns false instead of failing when no Validation is set.
		return validation != null && validation.isValidationByGPS();
	}
	
	/**
	 * @return
	 * 		true si le lieu a été validé par questions;
	 * 		sinon false.
	 */
	public boolean isValidationByQuestions() {
		return validation != null && validation.isValidationByQuestions();
	}
	
	@Override
	public String toString() {
		return title;
	}
	
	/**
	 * Retourne le nombre de points remportés par stade.
	 * @return
	 */
	public int getNbStagePoints() {		
		// Stage points are the validation's remaining points, paid only once GPS or questions have
		// validated the place; otherwise this returns 0.
		return (validation != null && (isValidationByGPS() || isValidationByQuestions())) ? validation.getRemainingPoints() : 0;
	}
	
	/**
	 * Retourne le nombre de points remportés en bonus pour ce lieu.
	 * 
	 * @return
	 */
	public int getNbBonusPoints() {
		int total = 0;
		// Unlike getNbStagePoints, validation is not null-checked here. A place with a stage date
		// must have a Validation and a questions list.
		if (dateValidationStage != null) {
			if (validation.isValidationByGPS() || validation.isValidationByQuestions()) {
				total = 0;
				for (Question q : questions) {
					if (q.isCorrect()) {
						// Only correct questions count. Example: a correct 2-point question and a
						// wrong 3-point question give 2.
						total += q.getPoints();
					}
				}
			}
		}
		return total;
	}
	
	/**
	 * Retourne le nombre de points remportés en bonus pour ce lieu.
	 * Ne concerne qu'une question.
	 * 
	 * @return
	 */
	public int getNbBonusPoints(int questionIndex) {
		int bonus = 0;
		// Any exception, such as an index out of range or a missing validation, is swallowed and
		// yields 0.
		try {
			if (dateValidationStage != null && (validation.isValidationByGPS() || validation.isValidationByQuestions())) {
				bonus = questions.get(questionIndex).isCorrect() ? questions.get(questionIndex).getPoints() : 0;			
			}
		} catch (Exception e) { }
		
		return bonus;
	}
	
	/**
	 * Retourne le nombre d'indices.
	 * @return
	 */
	public int nbClues() {
		// Null clues counts as 0.
		return clues == null ? 0 : clues.size();
	}
	
	/**
	 * Retourne le nombre de points pour ce lieu;
	 * même si les questions ne sont pas juste...
	 */
	public int getTotalNbBonusPoints() {
		int total = 0;
		// Counts every question's points, correct or not. questions must be set.
		for (Question q : questions) {
			total += q.getPoints();
		}
		
		return total;
	}

	/**
	 * 
	 * @return la date de validation de l'étape formatée
	 */
	public String getDateEtapeFormat() {
		// dateValidationStage must be non-null, so call this only after the stage was validated.
		return dateFormat.format(dateValidationStage);
	}
}
