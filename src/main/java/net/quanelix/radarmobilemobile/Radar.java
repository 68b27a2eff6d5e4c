/*
 * Holds one car's record as plain get and set pairs with no checks: an int id and five strings
 * (dpt, marque, type, couleur, plaque). Nothing is derived, so each getter returns what its setter
 * last stored, or 0 or null before any set.
 */
package net.quanelix.radarmobilemobile;

/**
 * One unmarked car, as stored in table_radar.
 */
public class Radar {

	private int id;
	/**
	 * Read by the list and by DepartmentNeighbour.isNeighbour. The tests store codes such as "13".
	 */
	private String dpt;
	private String marque;
	private String type;
	private String couleur;
	private String plaque;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDpt() {
		return dpt;
	}

	public void setDpt(String dpt) {
		this.dpt = dpt;
	}

	public String getMarque() {
		return marque;
	}

	public void setMarque(String marque) {
		this.marque = marque;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCouleur() {
		return couleur;
	}

	public void setCouleur(String couleur) {
		this.couleur = couleur;
	}

	public String getPlaque() {
		return plaque;
	}

	public void setPlaque(String plaque) {
		this.plaque = plaque;
	}
}
