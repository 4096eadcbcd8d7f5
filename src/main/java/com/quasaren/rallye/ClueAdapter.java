/*
 * Shows a place's clues in a list and chooses each row's icon and text colour from the clue's
 * state, reusing rows through a ViewHolder. A clue with a consultation date shows as finished.
 * Otherwise the first clue is unlocked on display, and other clues show as in progress or locked
 * according to their unlocked flag.
 */
package com.quasaren.rallye;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasaren.rallye.model.Clue;

import java.util.ArrayList;

/**
 * Permet d'afficher les indices d'un lieu
 *
 */
public class ClueAdapter extends ArrayAdapter<Clue> {

	/**
	 * Same list object given to the superclass; updateClueList changes it in place so both stay in
	 * step.
	 */
	private final ArrayList<Clue> indicesList;

	public ClueAdapter(Context context, ArrayList<Clue> cluesList) {
	  super(context, R.layout.checkable_questions_indices_list,
			  cluesList);

	  indicesList = cluesList;
	 }

	 /**
	  * Caches the row's views in the row's tag so recycled rows skip findViewById.
	  */
	 private class ViewHolder {
		 TextView IntituleQuestionIndice;
		 ImageView ImageViewRessource;
	 }

	 @Override
	 public int getCount() {

	  return indicesList.size();
	 }

	 /**
	  * Displaying position 0 has a side effect: an unconsulted first clue is set unlocked on the
	  * model itself.
	  */
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		 
	  ViewHolder holder;

	  if (convertView == null) {

	   LayoutInflater inflater = LayoutInflater.from(getContext());
	          convertView = inflater.inflate(R.layout.checkable_questions_indices_list, null);
	   
	   holder = new ViewHolder();
	   holder.IntituleQuestionIndice = (TextView) convertView
	     .findViewById(R.id.intituleQuestionIndice);
	   
	   holder.ImageViewRessource=(ImageView) convertView
	     .findViewById(R.id.imageViewRessource);
	   

	   convertView.setTag(holder);
	  } else {
	   holder = (ViewHolder) convertView.getTag();
	  }
	  

	  Clue i = indicesList.get(position);
	  holder.IntituleQuestionIndice.setText(i.getWording());
	  // A null consultation date means the clue has not been viewed yet; any date shows the
	  // finished icon.
	  if(i.getConsultationDate()==null)
	  {
		  if(position==0) // 1er indice du lieu ?
		  {
			  i.setUnlocked(true); // on déverrouille
		  }
		 if(i.isUnlocked())
		 {
			 holder.ImageViewRessource.setImageResource(R.drawable.etape_en_cours32); 
			 holder.IntituleQuestionIndice.setTextColor(Color.BLACK);
		 }
		 
		 else
		 {
			 holder.ImageViewRessource.setImageResource(R.drawable.etape_bloquee_32);
			 holder.IntituleQuestionIndice.setTextColor(Color.GRAY);
		 }
	  }
	  else
	  {
		  holder.ImageViewRessource.setImageResource(R.drawable.etape_terminee_32); 
		  holder.IntituleQuestionIndice.setTextColor(Color.BLACK);
	  }

	  
	  convertView.setTag(holder);

	  return convertView;
	 }
	 
	 
	 /**
	  * Replaces the contents in place and refreshes the list. If newClueList is the same object as
	  * the adapter's list, clear empties it first and the list ends empty.
	  */
	 public void updateClueList(ArrayList<Clue> newClueList) {
	     indicesList.clear();
	     indicesList.addAll(newClueList);
	     this.notifyDataSetChanged();
	 }
}
