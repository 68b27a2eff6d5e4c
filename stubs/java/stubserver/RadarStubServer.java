// Stand-in for the app's SOAP server (host + /GetRadars12.php, host1 + /ping1.php), which is
// not here: it serves the twelve operations over HTTP on this machine and keeps cars, devices,
// alerts, thanks and pings in memory. Settings: port, ping interval (minutes), current version.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RadarStubServer implements HttpHandler {

	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;
	private static final long ALERT_LIFE = 15 * MINUTE;

	private static class Alert {
		String plaque, device;
		double latitude, longitude;
		long date;
		int merci;
	}

	private static class Ping {
		double latitude, longitude;
		long date;
	}

	private final int pingMinutes;
	private final String version;
	private final HttpServer server;
	private final List<String[]> cars = new ArrayList<String[]>();
	private final Set<String> devices = new HashSet<String>();
	private final List<Alert> alerts = new ArrayList<Alert>();
	private final Map<String, Ping> pings = new HashMap<String, Ping>();
	/** Points: a time for each alert sent and each thanks received, by device. */
	private final Map<String, List<Long>> points = new HashMap<String, List<Long>>();

	public RadarStubServer(int port, int pingMinutes, String version) throws IOException {
		this.pingMinutes = pingMinutes;
		this.version = version;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/GetRadars12.php", this);
		server.createContext("/ping1.php", this);
		server.start();
	}

	/** Whether registerDevice has recorded that device. */
	public synchronized boolean isRegistered(String deviceId) {
		return devices.contains(deviceId);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		int ping = args.length > 1 ? Integer.parseInt(args[1]) : 5;
		String version = args.length > 2 ? args[2] : "1.0";
		new RadarStubServer(port, ping, version);
		System.out.println("Stub server on http://localhost:" + port + " (ping " + ping + " min, version " + version + ")");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		try {
			Element request = readRequest(exchange.getRequestBody());
			Map<String, String> args = new HashMap<String, String>();
			for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) args.put(n.getLocalName(), n.getTextContent());
			}
			String operation = request.getLocalName();
			synchronized (this) {
				reply = answer(operation, args);
			}
			if (reply == null) {
				status = 500;
				reply = fault("Unknown operation " + operation);
			} else {
				reply = "<ns1:" + operation + "Response xmlns:ns1=\"urn:radarService\">" + reply + "</ns1:" + operation + "Response>";
			}
		} catch (Exception e) {
			status = 500;
			reply = fault(String.valueOf(e));
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope"
				+ " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><SOAP-ENV:Body>" + reply
				+ "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String fault(String message) {
		return "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(message) + "</faultstring></SOAP-ENV:Fault>";
	}

	private static Element readRequest(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
		Node body = document.getElementsByTagNameNS("*", "Body").item(0);
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return (Element) n;
		}
		throw new IOException("Empty SOAP Body");
	}

	/** The reply's content, or null for an operation this server does not know. */
	private String answer(String operation, Map<String, String> args) {
		long now = System.currentTimeMillis();
		if (operation.equals("getRadars")) {
			StringBuilder items = new StringBuilder();
			for (String[] car : cars) {
				items.append("<item>").append(field("Dpt", car[0])).append(field("Marque", car[1])).append(field("Type", car[2]))
						.append(field("Couleur", car[3])).append(field("Plaque", car[4])).append("</item>");
			}
			return array(items);
		} else if (operation.equals("insertRadar")) {
			cars.add(new String[] { args.get("Dpt"), args.get("Marque"), args.get("Type"), args.get("Couleur"),
					args.get("Plaque"), args.get("Photo"), args.get("Nom") });
			return "<return>1</return>";
		} else if (operation.equals("registerDevice")) {
			devices.add(args.get("deviceId"));
			return "<return>1</return>";
		} else if (operation.equals("getRadarAlert")) {
			StringBuilder items = new StringBuilder();
			for (Alert alert : alerts) {
				if (alert.date >= now - ALERT_LIFE) items.append(alertItem(alert));
			}
			return array(items);
		} else if (operation.equals("radarAlert")) {
			Alert alert = new Alert();
			alert.plaque = args.get("plaque");
			alert.latitude = Double.parseDouble(args.get("latitude"));
			alert.longitude = Double.parseDouble(args.get("longitude"));
			alert.device = args.get("gcm_id");
			alert.date = now;
			alerts.add(alert);
			addPoint(alert.device, now);
			return "<return>1</return>";
		} else if (operation.equals("merci")) {
			Alert alert = latestAlert(args.get("plaque"));
			if (alert != null) {
				alert.merci++;
				addPoint(alert.device, now);
			}
			return "<return>1</return>";
		} else if (operation.equals("getRadarAlertMerci")) {
			StringBuilder items = new StringBuilder();
			for (String quoted : args.get("plaques").split(",")) {
				Alert alert = latestAlert(quoted.trim().replace("'", ""));
				if (alert != null) {
					items.append("<item>").append(field("Plaque", alert.plaque)).append(field("Merci", String.valueOf(alert.merci)))
							.append("</item>");
				}
			}
			return array(items);
		} else if (operation.equals("getRadarAlertHistory")) {
			double latitude = Double.parseDouble(args.get("latitude"));
			double longitude = Double.parseDouble(args.get("longitude"));
			double distance = Double.parseDouble(args.get("distance"));
			StringBuilder items = new StringBuilder();
			for (Alert alert : alerts) {
				if (metres(latitude, longitude, alert.latitude, alert.longitude) <= distance) items.append(alertItem(alert));
			}
			return array(items);
		} else if (operation.equals("ping")) {
			Ping ping = new Ping();
			ping.latitude = Double.parseDouble(args.get("latitude"));
			ping.longitude = Double.parseDouble(args.get("longitude"));
			ping.date = now;
			pings.put(args.get("gcm_id"), ping);
			double distance = Double.parseDouble(args.get("distance")) * 1000;
			int seen = 0;
			for (Ping other : pings.values()) {
				if (other.date >= now - pingMinutes * MINUTE
						&& metres(ping.latitude, ping.longitude, other.latitude, other.longitude) <= distance) seen++;
			}
			return field("nbe", String.valueOf(seen)) + field("int", String.valueOf(pingMinutes)) + field("a", "1");
		} else if (operation.equals("getNiveauAlerte")) {
			int live = 0;
			for (Alert alert : alerts) {
				if (alert.date >= now - ALERT_LIFE) live++;
			}
			int level = live == 0 ? 1 : live < 3 ? 2 : 3;
			return "<result xsi:type=\"xsd:int\">" + level + "</result>";
		} else if (operation.equals("getCurrentVersion")) {
			return field("version", version);
		} else if (operation.equals("getRadarGameInfo")) {
			String device = args.get("deviceId");
			int nbTotal = 0;
			for (List<Long> times : points.values()) {
				if (!times.isEmpty()) nbTotal++;
			}
			return score("points", "classement", device, 0) + "<nbTotal>" + nbTotal + "</nbTotal>"
					+ score("points_month", "classement_month", device, now - 30 * DAY)
					+ score("points_week", "classement_week", device, now - 7 * DAY);
		}
		return null;
	}

	private void addPoint(String device, long date) {
		if (!points.containsKey(device)) points.put(device, new ArrayList<Long>());
		points.get(device).add(date);
	}

	private int pointsSince(String device, long since) {
		int count = 0;
		List<Long> times = points.get(device);
		for (int i = 0; times != null && i < times.size(); i++) {
			if (times.get(i) >= since) count++;
		}
		return count;
	}

	/** Points since that time, untyped, and the rank among devices with points (0 without). */
	private String score(String pointsName, String rankName, String device, long since) {
		int mine = pointsSince(device, since);
		int rank = 0;
		if (mine > 0) {
			rank = 1;
			for (String other : points.keySet()) {
				if (pointsSince(other, since) > mine) rank++;
			}
		}
		return "<" + pointsName + ">" + mine + "</" + pointsName + "><" + rankName + ">" + rank + "</" + rankName + ">";
	}

	private Alert latestAlert(String plaque) {
		Alert latest = null;
		for (Alert alert : alerts) {
			if (alert.plaque.equals(plaque) && (latest == null || alert.date >= latest.date)) latest = alert;
		}
		return latest;
	}

	private static String alertItem(Alert alert) {
		return "<item>" + field("Plaque", alert.plaque) + field("Latitude", String.valueOf(alert.latitude))
				+ field("Longitude", String.valueOf(alert.longitude))
				+ field("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(alert.date)))
				+ field("Merci", String.valueOf(alert.merci)) + "</item>";
	}

	private static String array(CharSequence items) {
		return "<return xsi:type=\"SOAP-ENC:Array\">" + items + "</return>";
	}

	private static String field(String name, String value) {
		return "<" + name + " xsi:type=\"xsd:string\">" + escape(value == null ? "" : value) + "</" + name + ">";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
