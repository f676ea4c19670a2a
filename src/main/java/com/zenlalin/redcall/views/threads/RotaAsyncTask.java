/*
 * Draws a route between two points on a GoogleMap. onPreExecute shows a progress indicator on the
 * UI thread. doInBackground fetches and parses directions from the Google Directions JSON API.
 * onPostExecute removes previously drawn route lines, draws the new one in red and dismisses the
 * progress indicator. Callers start it with execute(originLat, originLng, destLat, destLng).
 */
package com.zenlalin.redcall.views.threads;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.zenlalin.redcall.views.bean.Route;
import com.zenlalin.redcall.views.control.GoogleParser;
import com.zenlalin.redcall.views.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RotaAsyncTask extends AsyncTask<Double, Void, Void> {

    private GoogleMap map;
    private Context context;
    private Route rota;
    private String mode;
    /**
     * Static and shared by all instances, so each finished task erases the line drawn by whichever
     * task ran before it, keeping one route on screen.
     */
    private static List<Polyline> oldPolylines = new ArrayList<Polyline>();

    public RotaAsyncTask(Context context, GoogleMap map, String mode) {
        this.map = map;
        this.context = context;
        this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Utils.progressShow(context);
    }

    @Override
    protected Void doInBackground(Double ... params) {
        // params must hold at least four values, in the order origin latitude, origin longitude,
        // destination latitude, destination longitude; fewer throws
        // ArrayIndexOutOfBoundsException.
        rota = directions(new LatLng(params[0], params[1]), new LatLng(params[2], params[3]));

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if(!oldPolylines.isEmpty()){
        	for(Polyline line : oldPolylines){
                line.remove();
        	}
        	oldPolylines.clear();
        }
        // Every point from the parsed route is added in order to one 5-pixel red polyline, whose
        // handle is kept for removal by the next run.
        PolylineOptions rectOptions = new PolylineOptions().width(5).color(Color.RED).visible(true);
        for (LatLng point : rota.getPoints()) {
            rectOptions.add(point);
        }
        oldPolylines.add(map.addPolyline(rectOptions));
        Utils.progressDismiss();

    }

    /**
     * Encontra rota da origem até o destino
     *
     * @param origem
     * @param destino
     * @return rota encontrada
     */
    private Route directions(LatLng origem, LatLng destino) {
        // Locale.US forces a dot as the decimal separator; under a comma locale, "-23,5" would
        // break the query string. mode is appended as given, without encoding.
        String url = String.format(Locale.US, "http://maps.googleapis.com/maps/api/directions/json?origin=%f,%f&destination=%f,%f&sensor=true&mode="+mode,
                origem.latitude, origem.longitude, destino.latitude, destino.longitude);

        return new GoogleParser(url).parse();
    }


}
