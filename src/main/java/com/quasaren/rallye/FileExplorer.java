package com.quasaren.rallye;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;

/**
 * Browses from the public Downloads directory and returns the chosen .xml path as the FILENAME
 * extra with RESULT_OK.
 */
public class FileExplorer extends Activity {

    private File myDirectory;
    private File[] fileListe;
    private Intent myIntent;
    private ArrayAdapter<String> listAdapter;
    private int itemSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer);
        // -1 means no file is selected; Ouvrir does nothing until a file row is clicked.
        itemSelected = -1;

        // Get a reference to the ListView object in the layout.
        final ListView fileExplorerListView = (ListView) findViewById(R.id.listViewFileList);
        // Create an ArrayAdapter.
        listAdapter = new ArrayAdapter<String>(this, R.layout.cell);
        // Define the ArrayList in an Adapter and add it in the ListView.
        fileExplorerListView.setAdapter(listAdapter);

        myIntent = new Intent();

        // Retrieve the external storage directory where files are public:
        // DIRECTORY_DOWNLOADS corresponds to the public downloads directory on the file system.

        myDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        final TextView textViewFileExplorerPath = (TextView) findViewById(R.id.textViewUserCode);
        textViewFileExplorerPath.setText(myDirectory.getPath());

        // Directories are kept so the user can enter them. Files match on the lowercased name, so
        // "Circuit.XML" is listed too.
        fileListe = myDirectory.listFiles(new FileFilter() {
            private final String extension = ".xml";

            // Define matching criteria.

            @Override
            public boolean accept(File pathname) {
                // Is the file valid?
                boolean accept = false;
                if (pathname.isDirectory()) {
                    accept = true;
                } else if (pathname.getName().toLowerCase().endsWith(extension)) {
                    accept = true;
                }
                return accept;
            }
        });
        // The directory may be unreadable.
        if (fileListe == null) {
            fileListe = new File[0];
        }

        // Names keep the order of fileListe, so one row position indexes both the adapter and
        // fileListe.
        String[] fListe = new String[fileListe.length];
        for (int i = 0; i < fileListe.length; i++) {
            fListe[i] = fileListe[i].getName();
        }

        // Add items to the Adapter.
        for (String fileName : fListe) {
            listAdapter.add(fileName);
        }

        fileExplorerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A directory click enters it; a file click only records the selection for Ouvrir.
                if (fileListe[position].isDirectory()) {
                    myDirectory = fileListe[position];
                    updateDirectory();
                } else {
                    itemSelected = position;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void onClickButtonFileManagerOuvrir(View v) {

        if (itemSelected >= 0) {
            // Joins the current directory and the selected name, e.g. ".../Download" + "/" +
            // "circuit.xml".
            myIntent.putExtra("FILENAME", myDirectory.getPath() + "/" + listAdapter.getItem(itemSelected));
            setResult(RESULT_OK, myIntent);
            finish();
        }
    }

    public void onClickButtonFileExplorerParent(View v) {

        try {
            // An exception while moving up is only logged; updateDirectory fails before the list
            // is touched, so the old listing stays. The root has no parent and stays listed.
            if (myDirectory.getParentFile() != null) {
                myDirectory = myDirectory.getParentFile();
                updateDirectory();
            }
        } catch (Exception ex) {
            Log.e("Rallye-Err", "Erreur FileExplorer.java:111", ex);
        }
    }

    /**
     * Re-reads myDirectory with the same filter as onCreate and replaces the whole list.
     */
    private void updateDirectory() {
        final TextView textViewFileExplorerPath = (TextView) findViewById(R.id.textViewUserCode);
        textViewFileExplorerPath.setText(myDirectory.getPath());

        fileListe = myDirectory.listFiles(new FileFilter() {
            private final String extension = ".xml";

            // Define matching criteria

            @Override
            public boolean accept(File pathname) {
                // Is the file valid?
                boolean accept = false;
                if (pathname.isDirectory()) {
                    accept = true;
                } else if (pathname.getName().toLowerCase().endsWith(extension)) {
                    accept = true;
                }
                return accept;
            }
        });
        // The directory may be unreadable.
        if (fileListe == null) {
            fileListe = new File[0];
        }

        String[] fListe = new String[fileListe.length];
        for (int i = 0; i < fileListe.length; i++) {
            fListe[i] = fileListe[i].getName();
        }

        // The previous selection belongs to the old directory.
        itemSelected = -1;

        // Cleared before refilling so no names from the previous directory remain.
        listAdapter.clear();

        // Add items to the Adapter.
        for (String s : fListe) {
            listAdapter.add(s);
        }

        listAdapter.notifyDataSetChanged();
    }
}
