package com.quasaren.rallye.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quasaren.rallye.utilities.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Une description : du texte ou un média.
 */
public class Description implements Serializable {
	/** Indique si ce n'est que du texte ou bien si c'est une image */
	private final boolean isMedia;
	
	/** Le texte ou l'url de l'image */
	private String content;
	
	/** Le type du média */
	private final String mediaType;
	
	/**
	 * L'emplacement du fichier en local sur le smartphone.
	 */
	private String localPath;
	
	/** Identifiant du circuit, utilisé comme dossier local des médias */
	private final String idCircuit;
	
	/**
	 * This field is not serialized, so it is null after deserialization. A media download can
	 * therefore only start from the constructor.
	 */
	private transient Context context;

	/**
	 *
	 * @param isMedia
	 * 			true si ce n'est pas du texte, c'est une image
	 * @param content
	 * 			l'url de l'image ou du texte
	 */
	public Description(String idCircuit, boolean isMedia, String content) {
		this(idCircuit, isMedia, content, "", null);
	}
	
	/**
	 *
	 * @param isMedia
	 * 			true si ce n'est pas du texte, c'est une image
	 * @param content
	 * 			l'url de l'image ou du texte
	 * @param mediaType
	 * 			le type du média
	 * @param context null si pas à télécharger
	 */
	public Description(String idCircuit, boolean isMedia, String content,
			String mediaType, Context context) {
		this.idCircuit = idCircuit;
		this.context = context;
		
		// A media description needs a non-null context, while a text description may pass null.
		// The local file is named after the last path segment of the content URL, inside a private
		// folder named after the circuit id. Two media with the same last segment in one circuit
		// share a file.
		if (isMedia) {
			//S'il s'agit d'un média, il faut le récupérer.
			localPath = context.getDir(idCircuit, Context.MODE_PRIVATE).getAbsolutePath()
					+ File.separator + Strings.getLastNameOfPath(content);
			
			// The download runs asynchronously, so the file at localPath may not exist yet, or may
			// be incomplete, when the constructor returns.
			new GrabMedia().execute(content);
		} else {
			// Text has no local file.
			localPath = "";
		}
		
		this.isMedia = isMedia;
		this.content = content;
		this.mediaType = mediaType;
	}
	
	private class GrabMedia extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			BufferedInputStream fis = null;
			BufferedOutputStream fos = null;
			try {
				URL url = new URL(params[0]);
				fis = new BufferedInputStream(url.openStream());

				File dossierCircuit = context.getDir(idCircuit, Context.MODE_PRIVATE);
				if (!dossierCircuit.exists()) {
					dossierCircuit.mkdirs();
				}
				fos = new BufferedOutputStream(new FileOutputStream(localPath));

				// The copy goes byte by byte; the buffered streams avoid one system call per byte.
				int data = fis.read();
				while (data != -1) {
					fos.write(data);
					data = fis.read();
				}
			} catch (MalformedURLException e) {
				// Errors are only logged. The task returns normally, and any bytes already written
				// stay in the file.
				Log.e("Rallye-Media", "Problème ", e);
			} catch (IOException e) {
				Log.e("Rallye-Media", "Problème ", e);
			} finally {
				try {
					if (fis != null)
						fis.close();
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					Log.e("Rallye-Err", "Erreur Description.java:127", e);
				}
			}
			return null;
		}
		
	}

	/**
	 * @return the isMedia
	 */
	public boolean isMedia() {
		return isMedia;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @return the mediaType
	 */
	public String getMediaType() {
		return mediaType;
	}
	
	/**
	 * @return the localPath
	 */
	public String getLocalPath() {
		return localPath;
	}
}
