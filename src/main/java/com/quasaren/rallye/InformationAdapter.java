package com.quasaren.rallye;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasaren.rallye.model.Information;

import java.util.ArrayList;

/**
 * Shows each Information of a place as a row with its title and an icon telling whether it has
 * been consulted.
 */
public class InformationAdapter extends ArrayAdapter<Information> {

    private final Context context;
    private final ArrayList<Information> informationsList;

    /**
     * @param context         The current Context.
     * @param informationList The ArrayList of Information which has to be set in the TextViews.
     */
    public InformationAdapter(Context context, ArrayList<Information> informationList) {

        super(context, R.layout.checkable_questions_indices_list, informationList);
        this.context = context;
        this.informationsList = informationList;
    }

    /**
     * The ViewHolder contains the views in the checkable_questions_indices_list.
     * Keeping it in the view tag avoids looking the views up again each time a row is reused.
     */
    private class ViewHolder {
        TextView IntituleInformation;
        ImageView ImageViewRessource;
    }

    @Override
    public int getCount() {
        // The count comes from informationsList, the same list updateInformationList refills.
        return informationsList.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;

        // No view to reuse: a new row and its ViewHolder are created.
        if (view == null) {
            // It inflates the row with the checkable_questions_indices_list.xml layout.
            view = LayoutInflater.from(context).inflate(R.layout.checkable_questions_indices_list, null);

            // It creates a ViewHolder object. viewHolder contains the views of checkable_questions_indices_list.xml.
            viewHolder = new ViewHolder();
            viewHolder.IntituleInformation = (TextView) view.findViewById(R.id.intituleQuestionIndice);
            viewHolder.ImageViewRessource = (ImageView) view.findViewById(R.id.imageViewRessource);

            // view.setTag(viewHolder) allows the ViewHolder to be retrieved when the row is reused.
            view.setTag(viewHolder);
        }

        // view not null, view.getTag() retrieves its ViewHolder directly.
        else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Get the information at the position.
        Information i = informationsList.get(position);

        viewHolder.IntituleInformation.setText(i.getEntitled());

        // A null consultation date means the information was never opened, shown with the
        // in-progress icon; any date shows the finished icon.
        if (i.getConsultationDate() == null) {
            Log.v("Rallye-QA-display", "La date de consultation est nulle.");
            viewHolder.ImageViewRessource.setImageResource(R.drawable.etape_en_cours32);
        } else {
            Log.v("Rallye-QA-display", "La date de consultation n'est pas nulle.");
            viewHolder.ImageViewRessource.setImageResource(R.drawable.etape_terminee_32);
        }

        view.setTag(viewHolder);

        return view;
    }

    /**
     * Replaces the content of the list with the given informations and refreshes the views.
     */
    public void updateInformationList(ArrayList<Information> newInformationList) {

        // The list is refilled in place rather than replaced, so this adapter keeps using the same
        // list reference.
        informationsList.clear();
        informationsList.addAll(newInformationList);
        notifyDataSetChanged();
    }
}
