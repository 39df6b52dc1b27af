package fendelor.location;

/**
 * Referenz-Ellipsoid: Name, grosse Halbachse [m] und Quadrat der ersten Exzentrizitaet.
 */
public class Ellipsoid {
	public String name;
	public double radius;
	public double eccsq;

	public Ellipsoid(String name, double radius, double eccsq){
		this.name = name;
		this.radius = radius;
		this.eccsq = eccsq;
	}
}
