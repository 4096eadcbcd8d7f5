/*
 * Binds a list of Question objects to rows showing each question's text and a status icon, for one
 * place of a circuit identified by its index. The constructor replaces the passed circuit with the
 * result of Files.load, so rows reflect the stored state; if loading throws, the circuit field
 * stays null and rows fall back to each question's own answer state. getView reuses row views
 * through a holder kept in the row's tag. updateQuestionList swaps the backing list's contents in
 * place and refreshes the list.
 */
package com.quasaren.rallye;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasaren.rallye.model.Circuit;
import com.quasaren.rallye.model.Question;
import com.quasaren.rallye.utilities.Files;

import java.io.IOException;
import java.util.ArrayList;

public class QuestionAdapter extends ArrayAdapter<Question> {
    private final Context context;
    /**
     * This is the same list handed to the superclass, so clearing and refilling it in
     * updateQuestionList also changes what the ArrayAdapter reads.
     */
    private final ArrayList<Question> questionsList;

    private Circuit myCircuit;
    /**
     * Index of the place within the circuit. getView passes it to getLieu and then reads bonus
     * points by the row position within that place.
     */
    private int numeroLieu;

    public QuestionAdapter(Context context, ArrayList<Question> questionsList, Circuit myCircuit, int numeroLieu) {
        super(context, R.layout.checkable_questions_indices_list, questionsList);
        this.context = context;
        this.questionsList = questionsList;
        this.numeroLieu = numeroLieu;

        try {
            this.myCircuit = Files.load(context, myCircuit);
        } catch (IOException e) {
            Log.e("Rallye-Err", "Erreur fichier QuestionAdapter ligne 44", e);
        } catch (ClassNotFoundException e) {
            Log.e("Rallye-Err", "Erreur fichier QuestionAdapter ligne 46", e);
        }
    }

    @Override
    public int getCount() {
        // Counts the adapter's own list reference, which is the same list object the superclass
        // holds.
        return questionsList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Question q = null;

        // A recycled row already carries its holder as its tag, so the child lookups happen only
        // once per inflated row.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(R.layout.checkable_questions_indices_list, null);

            holder = new ViewHolder();
            holder.IntituleQuestionIndice = (TextView) convertView.findViewById(R.id.intituleQuestionIndice);
            holder.ImageViewRessource = (ImageView) convertView.findViewById(R.id.imageViewRessource);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        q = questionsList.get(position);
        holder.IntituleQuestionIndice.setText(q.getEntitled());


        // ----- LOG
        Log.v("Rallye-QA-display", position + "");

        if(questionsList!=null)
            if(questionsList.get(position)!=null)
                Log.v("Rallye-QA-display", questionsList.get(position).getResponseDate() + "");
        if(myCircuit!=null)
            Log.v("Rallye-QA-display", "rallye terminé ? " + myCircuit.getTerminatedDate());
        Log.v("Rallye-QA-display", "num lieu " + numeroLieu);
        if(myCircuit!=null)
            if(myCircuit.getLieu(numeroLieu)!=null)
                Log.v("Rallye-QA-display", "cb points bonus ? " + myCircuit.getLieu(numeroLieu).getNbBonusPoints(position));


        // Once the circuit has a termination date, the icon depends only on the bonus points
        // earned at this row's position: non-zero shows the finished icon and zero shows the
        // delete icon. The text color is not set in this branch.
        if(myCircuit != null && myCircuit.getTerminatedDate() != null){

            if(myCircuit.getLieu(numeroLieu).getNbBonusPoints(position) != 0)
                holder.ImageViewRessource.setImageResource(R.drawable.etape_terminee_32);
            else
                holder.ImageViewRessource.setImageResource(R.drawable.delete_icon_32);

        }else {

            Log.v("Rallye-QA-display2", "date ==> " +  q.getResponseDate());
            Log.v("Rallye-QA-display2", "Array ==> " +  q.getUserResponse());
            Log.v("Rallye-QA-display2", "String ==> " +  q.getOpenResponse());

            // Before termination, a row counts as unanswered only when it has no response date and
            // either all choice answers are false or the open response is the empty string. For
            // example, no date, one checked choice and an open response of "abc" gives (false ||
            // false), so the row is shown as answered in gray; any non-null date also shows it as
            // answered.
            if ((q.getResponseDate() == null)&&(q.getAllUserResponseAreFalse()||("".equals(q.getOpenResponse())))){
                Log.v("Rallye-QA-display", "La date de reponse est nulle.");
                holder.ImageViewRessource.setImageResource(R.drawable.etape_en_cours32);
                holder.IntituleQuestionIndice.setTextColor( Color.BLACK);
            }

            else{
                Log.v("Rallye-QA-display", "La date de reponse n'est pas nulle.");
                holder.ImageViewRessource.setImageResource(R.drawable.etape_terminee_32);
                holder.IntituleQuestionIndice.setTextColor( Color.GRAY);
            }

        }

        convertView.setTag(holder);

        return convertView;
    }

    /**
     * Caches the two child views of a row so getView does not search the hierarchy on every bind.
     */
    private class ViewHolder {
        TextView IntituleQuestionIndice;
        ImageView ImageViewRessource;
    }

    /**
     * Copies the new questions into the existing list rather than replacing the reference, because
     * the superclass and getCount both read that same list. Passing the adapter's own list here
     * would clear it before the copy, leaving it empty.
     */
    public void updateQuestionList(ArrayList<Question> newQuestionList) {

        questionsList.clear();
        questionsList.addAll(newQuestionList);
        //Assign the data to list and reload the list view to reflect the updated data
        notifyDataSetChanged();

    }
}
