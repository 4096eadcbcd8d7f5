/*
 * STAND-IN du serveur des organisateurs (il ne peut pas être obtenu ici).
 * Petit serveur HTTP sur 127.0.0.1 que l'application atteint par le réglage de proxy standard de la
 * JVM (http.proxyHost=127.0.0.1, http.proxyPort=<port>) : les adresses du code ne changent pas.
 * Il répond par le chemin de la requête :
 *   GET  .../course/get_xml/<code>   le circuit de l'équipe (donnees/equipes.properties), "1" si
 *                                    aucune équipe n'a ce code, "2" si son épreuve n'a pas commencé ;
 *   POST .../course/send_results     garde, par équipe et par étape, les résultats reçus ;
 *   POST .../course/send_coordonnees garde, par équipe, les positions reçues ;
 *   POST .../course/send_reset       efface les résultats de l'équipe ;
 *   GET  .../media/<fichier>         le fichier de donnees/media.
 * Lancement : java stubs/organisateurs/ServeurOrganisateurs.java [port] [dossier de données]
 */
package organisateurs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServeurOrganisateurs {

	private final HttpServer serveur;
	private final File donnees;
	/** équipe -> (étape -> champs reçus) */
	private final Map<String, Map<String, Map<String, String>>> resultats = new HashMap<>();
	/** équipe -> positions reçues, "latitude,longitude" */
	private final Map<String, List<String>> positions = new HashMap<>();

	public ServeurOrganisateurs(int port, File donnees) throws IOException {
		this.donnees = donnees;
		serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		serveur.createContext("/", this::repondre);
		serveur.start();
	}

	public int port() {
		return serveur.getAddress().getPort();
	}

	public void arreter() {
		serveur.stop(0);
	}

	public synchronized Map<String, Map<String, String>> resultats(String equipe) {
		return new LinkedHashMap<>(resultats.getOrDefault(equipe, new LinkedHashMap<>()));
	}

	public synchronized List<String> positions(String equipe) {
		return new ArrayList<>(positions.getOrDefault(equipe, new ArrayList<>()));
	}

	private void repondre(HttpExchange echange) throws IOException {
		String chemin = echange.getRequestURI().getPath();
		byte[] reponse;
		String type = "text/plain; charset=utf-8";
		int statut = 200;
		try {
			if (chemin.contains("/course/get_xml/")) {
				reponse = circuit(chemin.substring(chemin.lastIndexOf('/') + 1)).getBytes(StandardCharsets.UTF_8);
				if (reponse.length > 2)
					type = "text/xml; charset=utf-8";
			} else if (chemin.endsWith("/course/send_results")) {
				Map<String, String> champs = formulaire(echange);
				synchronized (this) {
					resultats.computeIfAbsent(champs.get("equipeId"), k -> new LinkedHashMap<>())
							.put(champs.get("etapeId"), champs);
				}
				reponse = "OK".getBytes(StandardCharsets.UTF_8);
			} else if (chemin.endsWith("/course/send_coordonnees")) {
				Map<String, String> champs = formulaire(echange);
				synchronized (this) {
					positions.computeIfAbsent(champs.get("idEquipe"), k -> new ArrayList<>())
							.add(champs.get("latitude") + "," + champs.get("longitude"));
				}
				reponse = "OK".getBytes(StandardCharsets.UTF_8);
			} else if (chemin.endsWith("/course/send_reset")) {
				String equipe = formulaire(echange).get("equipeId");
				synchronized (this) {
					resultats.remove(equipe);
				}
				reponse = "OK".getBytes(StandardCharsets.UTF_8);
			} else if (chemin.contains("/media/")) {
				File fichier = new File(new File(donnees, "media"), chemin.substring(chemin.lastIndexOf('/') + 1));
				if (fichier.isFile()) {
					reponse = Files.readAllBytes(fichier.toPath());
					type = "application/octet-stream";
				} else {
					statut = 404;
					reponse = "Introuvable".getBytes(StandardCharsets.UTF_8);
				}
			} else {
				statut = 404;
				reponse = "Introuvable".getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			statut = 500;
			reponse = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		echange.getResponseHeaders().set("Content-Type", type);
		echange.sendResponseHeaders(statut, reponse.length);
		try (OutputStream os = echange.getResponseBody()) {
			os.write(reponse);
		}
	}

	/**
	 * Le circuit d'une équipe, sans blanc entre les éléments, avec le code de l'équipe en second
	 * élément ; "1" pour un code inconnu, "2" pour une épreuve pas encore commencée.
	 */
	public String circuit(String code) throws Exception {
		Properties equipes = new Properties();
		try (InputStream in = new FileInputStream(new File(donnees, "equipes.properties"))) {
			equipes.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		}
		String equipe = equipes.getProperty(code);
		if (equipe == null)
			return "1";
		String[] champs = equipe.split(";");
		if (LocalDateTime.now().isBefore(LocalDateTime.parse(champs[1].trim())))
			return "2";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(donnees, champs[0].trim()));
		retirerBlancs(doc);
		Element racine = doc.getDocumentElement();
		racine.getFirstChild().getNextSibling().setTextContent(code);
		StringWriter sortie = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty("omit-xml-declaration", "yes");
		t.transform(new DOMSource(doc), new StreamResult(sortie));
		return sortie.toString();
	}

	private static void retirerBlancs(Node noeud) {
		Node enfant = noeud.getFirstChild();
		while (enfant != null) {
			Node suivant = enfant.getNextSibling();
			if (enfant.getNodeType() == Node.COMMENT_NODE
					|| enfant.getNodeType() == Node.TEXT_NODE && enfant.getTextContent().trim().isEmpty())
				noeud.removeChild(enfant);
			else
				retirerBlancs(enfant);
			enfant = suivant;
		}
	}

	private static Map<String, String> formulaire(HttpExchange echange) throws IOException {
		ByteArrayOutputStream corps = new ByteArrayOutputStream();
		echange.getRequestBody().transferTo(corps);
		Map<String, String> champs = new LinkedHashMap<>();
		for (String paire : corps.toString(StandardCharsets.UTF_8).split("&")) {
			int egal = paire.indexOf('=');
			if (egal > 0)
				champs.put(URLDecoder.decode(paire.substring(0, egal), StandardCharsets.UTF_8),
						URLDecoder.decode(paire.substring(egal + 1), StandardCharsets.UTF_8));
		}
		return champs;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		File donnees = new File(args.length > 1 ? args[1] : "stubs/donnees");
		ServeurOrganisateurs s = new ServeurOrganisateurs(port, donnees);
		System.out.println("Serveur des organisateurs (stand-in) sur 127.0.0.1:" + s.port()
				+ " ; lancer l'application avec -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.port());
	}
}
