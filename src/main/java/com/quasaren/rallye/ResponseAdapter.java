package com.quasaren.rallye;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasaren.rallye.model.Response;

import java.util.List;

/**
 * Lists the answers of one question. When termine is true, rows are not clickable and the good
 * answers show a check mark.
 */
public class ResponseAdapter extends ArrayAdapter<Response> {
    private Context context;
    private List<Response> responseList;
    private boolean termine;

    public ResponseAdapter(Context context, List<Response> responseList, boolean termine) {
        super(context, R.layout.checkable_reponses, responseList);
        this.context = context;
        this.responseList = responseList;
        this.termine = termine;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // This holder is used only when a view is inflated. For a recycled view it is replaced by
        // the one in the tag.
        ReponseHolder holder = new ReponseHolder();

        if (v == null) {

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with false gives the row the parent's layout params without
            // attaching it.
            v = vi.inflate(R.layout.checkable_reponses, parent, false);

            holder.intituleReponse = (TextView) v.findViewById(R.id.intitule_reponse);
            holder.chkbox_user = (CheckBox) v.findViewById(R.id.check_user);
            holder.imageViewChecked = (ImageView) v.findViewById(R.id.imageViewChecked);

            v.setTag(holder);

        } else {

            holder = (ReponseHolder) v.getTag();
        }

        Response r = responseList.get(position);

        holder.intituleReponse.setText(r.getEntitled());

        // La case reflète la sélection de l'utilisateur pour cette réponse.
        holder.chkbox_user.setChecked(r.isUserSelection());

        // La réponse est attachée à la case pour retrouver plus tard laquelle a été cliquée.
        holder.chkbox_user.setTag(r);

        // Si la réponse est bonne et que le rallye est terminé, on affiche la coche,
        // sinon elle est masquée.
        if (r.isGoodAnswer() && termine)
            holder.imageViewChecked.setVisibility(View.VISIBLE);
        else
            holder.imageViewChecked.setVisibility(View.INVISIBLE);

        // ---------- LOG

        Log.v("Rallye-RA-pos", position + "");
        Log.v("Rallye-RA-intit", r.getEntitled() + "");
        Log.v("Rallye-RA-bonne", r.isGoodAnswer() + "");
        Log.v("Rallye-RA-check", r.isUserSelection() + "");

        return v;

    }

    /* On définit la classe qui nous servira de conteneur pour stocker nos 3 vues pour chaque ligne
     */
    private static class ReponseHolder {
        public TextView intituleReponse;
        public CheckBox chkbox_user;
        public ImageView imageViewChecked;
    }

    @Override
    public Response getItem(int position) {
        return super.getItem(position);
    }


    /**
     * This method and isEnabled must give the same answer: both false when termine is true, both
     * true otherwise.
     */
    @Override
    // Permet de vérifier que le rallye n'est pas terminé, sinon ne permet pas de cliquer
    public boolean areAllItemsEnabled() {
        if (termine)
            return false;
        else
            return true;
    }

    @Override
    // Permet de vérifier que le rallye n'est pas terminé, sinon ne permet pas de cliquer
    public boolean isEnabled(int position) {
        if (termine)
            return false;
        else
            return true;
    }

}
