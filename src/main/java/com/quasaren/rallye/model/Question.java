package com.quasaren.rallye.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Une question, ouverte ou fermée.
 * Pour une question ouverte, la seule réponse contient
 * le texte attendu.
 */
public class Question implements Serializable {
	/**
	 * Les réponses cochées par l'utilisateur, une par réponse possible.
	 */
	private ArrayList<Boolean> userResponse;
	
	/** Identifiant de question */
	private String id;
	
	/** l'intitulé de la question */
	private String entitled;
	
	/** liste de réponses de la question */
	private ArrayList<Response> responses;
	
	/** la valeur en points de la question */
	private int points;
	
	/** question ouverte ou non */
	private boolean isOpen;
	
	/**
	 * La réponse saisie par l'utilisateur
	 * pour une question ouverte.
	 */
	private String openResponse;
	
	/**
	 * La date à laquelle la question a été validée.
	 * Peut être null, si l'utilisateur n'a pas encore répondu à cette question.
	 */
	private Date responseDate;
	
	/**
	 * @param id
	 */
	public Question(String id) {
		// A new question is closed and unanswered. userResponse stays null until setResponses
		// runs, so closed questions need that call before isCorrect or getAllUserResponseAreFalse.
		this.id = id;
		isOpen = false;
		responseDate = null;		
		openResponse = "";
	}
	
	/**
	 * Permet de vérifier que les valeurs de la question sont bien justes
	 * (surtout s'il s'agit d'une question à choix multiples).
	 * 
	 * @return true si la question est vraie, sinon false
	 */
	public boolean isCorrect() {		
		// For a closed question every box must match: checked exactly where goodAnswer is true and
		// unchecked elsewhere. userResponse and responses are paired by index, so they must be the
		// same length. An empty list counts as correct.
		boolean resultat;
		
		// Open answers are compared exactly, including case and spaces, with the text of the first
		// response. responses must hold at least one entry.
		if (isOpen) {
			//s'il s'agit d'une question ouverte, il n'y a qu'une réponse à tester
			resultat = responses.get(0).getEntitled().equals(openResponse);
		} else {
			//s'il s'agit d'une question fermée, on regarde juste la coche
			resultat = true;
			
			//userResponse a les mêmes booléens qui ont été cochés
			for (int i = 0; i < userResponse.size(); i++) {
				//si c'est juste jusqu'ici et que la coche
				//correspond à la bonne réponse, alors on continue
				if (resultat && userResponse.get(i) == responses.get(i).isGoodAnswer()) {
					resultat = true;
				} else {
					//sinon ce n'est pas bon
					resultat = false;
				}
			}
		}

		return resultat;
	}
	
	/**
	 * Same value as isOpen().
	 */
	public boolean getEstLibre() {
		return isOpen;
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
	 * @return the entitled
	 */
	public String getEntitled() {
		return entitled;
	}

	/**
	 * @param entitled the entitled to set
	 */
	public void setEntitled(String entitled) {
		this.entitled = entitled;
	}

    /**
	 * @return the responses
	 */
	public ArrayList<Response> getResponses() {
		return responses;
	}
	
	/**
	 * @param responses the responses to set
	 */
	public void setResponses(ArrayList<Response> responses) {
		this.responses = responses;		
		// Replacing the responses resets the user's checks to one false per response, so any
		// earlier selection is lost.
		userResponse = new ArrayList<Boolean>();
		 
        for (Response response : responses) {
                userResponse.add(false);
        }
	}
    
    /**
	 * @return the points
	 */
	public int getPoints() {
		return points;
	}

	/**
	 * @param points the points to set
	 */
	public void setPoints(int points) {
		this.points = points;
	}
	
	/**
	 * Méthode utilitaire (pour afficher)
	 * @return true si la question est ouverte, sinon false
	 */
	public boolean isOpenQuestion() {
		return isOpen;
	}
	
	/**
	 * Méthode utilitaire (pour afficher)
	 * @return true si la question est à choix multiple, sinon false
	 */
	public boolean isMultipleChoiceQuestion() {
		int cpt = 0;
		// Counting stops at 2 because only "two or more good answers" matters. A single good
		// answer means single choice.
		for (int i = 0; i < responses.size() && cpt < 2; i++) {
			if (responses.get(i).isGoodAnswer()) {
				cpt++;
			}
		}
		
		return cpt >= 2;
	}

	/**
	 * @return the userResponse
	 */
	public ArrayList<Boolean> getUserResponse() {
		return userResponse;
	}
	
	/**
	 * The list must have one entry per response, in the same order, for isCorrect to pair them.
	 */
	public void setUserResponse(ArrayList<Boolean> userResponse) {
		this.userResponse = userResponse;
	}

	/**
	 * @return the responseDate
	 */
	public Date getResponseDate() {
		return responseDate;
	}

	/**
	 * @param responseDate the responseDate to set
	 */
	public void setResponseDate(Date responseDate) {
		this.responseDate = responseDate;
	}

	/**
	 * @return the isOpen
	 */
	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * @param isOpen the isOpen to set
	 */
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	/**
	 * @return the openResponse
	 */
	public String getOpenResponse() {
		return openResponse;
	}

	/**
	 * @param openResponse the openResponse to set
	 */
	public void setOpenResponse(String openResponse) {
		this.openResponse = openResponse;
	}
	
	public boolean getAllUserResponseAreFalse() {
		// Returns true when nothing is checked, including for an empty list. Fails if neither
		// setResponses nor setUserResponse has run.
		for (int i = 0; i < userResponse.size(); i++) {
			if (userResponse.get(i))
				return false;
		}
		
		return true;
	}
}
