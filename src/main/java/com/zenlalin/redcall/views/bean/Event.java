package com.zenlalin.redcall.views.bean;

/**
 * Alarme de um contato, com a posição em que foi disparado.
 */
public class Event {
	/** ID */
	private Integer id;
	/** Latitude */
	private Double latitude;
	/** Longitude */
	private Double longitude;
	/** Descrição */
	private String eventDescription;
	/** ID do usuário que disparou o alarme */
	private Integer cdMySafetyUsuario;
	/** Data de recepção, no padrão Constantes.PATTERN_BD */
	private String receptionTime;

	public Integer getId() {
		return id;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public Integer getCdMySafetyUsuario() {
		return cdMySafetyUsuario;
	}

	public String getReceptionTime() {
		return receptionTime;
	}
}
