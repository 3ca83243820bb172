/*
 * Scans one code, then opens the order detail screen with the decoded text as its orderid extra
 * and closes itself. The scanner view follows the activity's lifecycle: onResume starts the camera
 * preview and onPause stops it. decodeSingle arms the view for a single result.
 */
package com.obdelia.service.SaoYiSao;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.obdelia.service.Order.OrderDetailActivity;
import com.obdelia.service.R;

import java.util.List;

/**
 * Scans an order's QR code; its text is the order id, whose detail opens in place of this screen.
 */
public class xj_sys_ac extends Activity implements BarcodeCallback {

    private DecoratedBarcodeView dbv_scan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys);
        dbv_scan = findViewById(R.id.dbv_scan);
        // With decodeSingle, barcodeResult fires once, and the activity finishes right after it.
        dbv_scan.decodeSingle(this);
        // Once the camera is granted, the next onResume opens it.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission dialog pauses this activity, and closing it resumes the activity,
            // which calls dbv_scan.resume again.
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA }, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        dbv_scan.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera while another screen is in front.
        dbv_scan.pause();
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        Intent intent = new Intent(this, OrderDetailActivity.class);
        // The scanned text is passed on as it is, with no check of its form.
        intent.putExtra("orderid", result.getText());
        startActivity(intent);
        // Finishing means that back from the detail screen returns to whatever opened the scanner.
        finish();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
