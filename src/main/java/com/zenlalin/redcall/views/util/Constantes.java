/*
 * Holds the app's shared constants: error tokens the web service can return, endpoint paths placed
 * after a base server address, timing and length limits, map, handler and camera codes, and IDs
 * for custom contacts. Nearly everything is a static final value. The exceptions are `services`
 * and `URL_ZENLALIN`, which stay writable and are shared by the whole process.
 */
package com.zenlalin.redcall.views.util;

import java.util.ArrayList;

public class Constantes {



	public static final String CONTROLL_CENTRAL_NOT_ACTIVE              = "controll_central_not_active";

	// Exceptions WebService
	public static final String ACCOUNT_NOT_ACTIVE                       = "account_not_active";
	public static final String ACCOUNT_MYSAFETY_NOT_ACTIVE              = "account_mysafety_not_active";
	public static final String USER_MYSAFETY_NOT_ACTIVE                 = "user_mysafety_not_active";
	public static final String MYSAFETY_FOR_ACCOUNT_NOT_ACTIVE          = "mysafety_for_account_not_active";
	public static final String NO_NOTIFICATIONS                         = "notifications_for_account_not_active";
	public static final String ACESS_DENIED                             = "access_denied";
	public static final String BAD_CREDENTIALS                          = "bad_credentials";
	public static final String EVENT_CLOSED                             = "event_closed";
	public static final String FIRST_LOGIN                              = "first_login";
	public static final String INVALID_PASSWORD                         = "password_invalid";
	public static final String USER_ALREADY_IN_CONTACTS                 = "user_already_in_contacts";
	public static final String EMAIL_NOT_FOUND                          = "email_not_found";
	public static final String VALIDATION_ERROR                         = "validation_error";
	public static final String PHONE_NOT_FOUND                          = "phone_not_found";
	/**
	 * Unlike its snake_case neighbours, this value is a full English sentence, so any match
	 * against it has to use the whole phrase exactly.
	 */
	public static final String INVALID_OBJECT_ID                        = "No row with the given identifier exists";
	public static final String PANIC_NOT_ACTIVE                         = "panic_service_for_account_not_active";
	public static final String HELPME_NOT_ACTIVE                        = "help_me_service_for_account_not_active";
	public static final String SUCCESS                                  = "success";
	
	/**
	 * These two tokens start with an upper-case product prefix while the rest are lower case, so
	 * exact-case comparisons must keep that prefix as written.
	 */
	public static final String SIGMA_EXPIRATION_DATE                    = "SIGMA_expiration_date_reached";
	public static final String MYSAFETY_EXPIRATION_DATE                 = "MYSAFETY_expiration_date_reached";
	public static final String MYSAFETY_NOT_ACTIVE                      = "mysafety_not_active";
	
	// WebService
	//QA
	public static final String URL_ZENLALIN_HOMOLOGACAO                  = "http://qa.example:6060/AuthServer";

	public static final String LIST_MY_CONTACTS                         = "/UserLocation/listMyContacts.json";
	public static final String DELETE_CONTACT                           = "/Contact/delete.json";
	public static final String DELETE_PIC                               = "/UserPhoto/delete.json";
	public static final String DELETE_REQUEST                           = "/Request/delete.json";
	/**
	 * Ends in "user_" rather than a file name, so a caller has to append more text after it to
	 * form a complete photo path.
	 */
	public static final String GET_PIC                                  = "/UserPhoto/user_";
	public static final String GET_MY_DATA                              = "/User/getMyData.json";
	/**
	 * Points at the general user update endpoint, not at a path meant only for passwords.
	 */
	public static final String CHANGE_PASSWORD                          = "/User/update.json"; //update
	public static final String UPLOAD_PIC                               = "/UserPhoto/upload.json";
	public static final String EVENT_LIST                               = "/Event/list.json";
	public static final String LOGIN                                    = "/login.json";
	public static final String HELP_ME                                  = "/Event/helpMe.json";
	public static final String PANIC                                    = "/Event/alertPanic.json";
	public static final String LIST_HELPME                              = "/Account/listHelpMeCause.json";
	public static final String MY_SERVICES                              = "/Account/getMyServices.json";
	public static final String UPDATE_TOKEN                             = "/update.json";
	public static final String UPDATE_USER_LOCATION                     = "/UserLocation/update.json";
	public static final String GET_USER_LOCATIONS                       = "/UserLocation/get.json";
	public static final String INSERT_REQUEST                           = "/Request/save.json";
	public static final String LIST_REQUESTS                            = "/Request/listReceived.json";
	public static final String ACCEPT_REQUEST                           = "/Request/accept.json";
	public static final String GET_NOTIFICATION                         = "notifications/get.json";
	public static final String DELETE_NOTIFICATION                      = "notifications/delete.json";
        
	public static final String GET_URL                                  = "/get.json";
	public static final Integer API_LEVEL_THREAD_POLICY                 = 9;

	// Tempos
	public static final int PANIC_MILLIS_IN_FUTURE                      = 6000;
	public static final int PANIC_COUNT_DOWN_INTERVAL                   = 1000;

	/**
	 * 120000 ms is two minutes.
	 */
	public static final int TIMEOUT_CONNECTION                          = 120000;
	public static final int TIMEOUT_SPLASH                              = 3000;
	/**
	 * The popup limits are shorter than the full-screen name limit of 40, but the full email limit
	 * of 18 is below the popup email limit of 20.
	 */
	public static final int MAX_LENGTH_NAME_POPUP                       = 20;
	public static final int MAX_LENGTH_EMAIL_POPUP                      = 20;
	public static final int MAX_LENGTH_NAME                             = 40;
	public static final int MAX_LENGTH_EMAIL                            = 18;

	public static final float ZOOM_MAP_NENHUM_AMIGO                     = 15f; // De 0 a 21. Quanto maior o mais proximo esta. De 0f a 1f, o globo inteiro.

	public static final int CONTACT_ZOOM                                = 17;
	public static final int NUM_MAX_NOTIFICACOES                        = 50;

	/**
	 * Neither final nor initialised, so it holds null until some code assigns a list, and every
	 * class reading it sees the same shared instance.
	 */
	public static ArrayList<String> services;

	// Mapa
	public static final String MAPS_MODE_DRIVING                        ="driving"; // Dirigindo
	public static final String MAPS_MODE_WALKING                        ="walking"; // Andando

	// Handler
	public static final int ID_MENU_INCIDENTES_ENVIAR                   = 1;
	public static final int TIME_KEEP_ALIVE1 = 1000;
	public static final int TIME_KEEP_ALIVE4 = 4000;
	public static final int ID_MENU_MAPA_AMIGOS = 2;

	/**
	 * NENHUM_AMIGO/AMIGOS and EXCEPTION/ERRO_LONG_LAT reuse the values 1 and 2, so a single int
	 * alone cannot show which group it came from.
	 */
	public static final int NENHUM_AMIGO = 1;
	public static final int AMIGOS = 2;
	public static final int PERCENT = 34;

	public static final int EXCEPTION = 1;
	public static final int ERRO_LONG_LAT = 2;

	public static final int SLEEP_ZOOM_MAP = 4000;
	public static final int HEIGHT_MIN = 320;

	/**
	 * On a 0–255 alpha scale, 180 is about 71% opaque.
	 */
	public static final int PANIC_ALPHA_BACKGROUND = 180;

	/**
	 * In these date patterns, "MM" is the month and "mm" is minutes; the first orders
	 * year-month-day, the second day/month/year, and both use 24-hour "HH".
	 */
	public static final String PATTERN_BD = "yyyy-MM-dd HH:mm:ss";
	public static final String PATTERN_DATETIME = "dd/MM/yyyy HH:mm:ss";

	/**
	 * A semicolon has no special meaning in a regular expression, so passing this to String.split
	 * splits on the literal character.
	 */
	public static final String SPLIT_SIMBOL = ";";

	public static final String SERVICE_HELPME = "HELPME";
	public static final String SERVICE_PANIC = "PANIC";

	// Câmera
	public static final int CAMERA_FLASH_OFF = 0;
	public static final int CAMERA_FLASH_ON = 1;
	public static final int CAMERA_FLASH_AUTO = 2;

	// Amigos personalizados
	public static final Integer [] IDS_PERSONALIZADOS = new Integer [] {132, 377, 1454};
	public static final Integer ID_CUSTOM_GUARDIAN = IDS_PERSONALIZADOS[0];
	public static final Integer ID_CUSTOM_RADCOM = IDS_PERSONALIZADOS[1];
	public static final Integer ID_CUSTOM_VIGFONE = IDS_PERSONALIZADOS[2];
	/**
	 * Unlike the QA address above, this field is not final, so code can reassign it while the app
	 * runs, and every later read sees the new base address.
	 */
	public static String URL_ZENLALIN = "https://app.example:8443/AuthServer";

	public static final boolean ALTERAR_URL_MANUALMENTE = false;

}
