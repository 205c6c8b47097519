/*
 * Persistent signature tied to a shift session, held both as a Bitmap and as its Base64-encoded
 * PNG. Setting the bitmap encodes it, records its size and marks it signed; setting the Base64
 * string decodes it back into a bitmap, so either form can be supplied and the other follows.
 */
package com.tordavan.wsdm.client.model;

import android.graphics.Bitmap;

import com.tordavan.android.persist.PersistentObject;
import com.tordavan.wsdm.client.WSDMClientActivity;
import com.tordavan.wsdm.client.util.Utils;

public class Signature extends PersistentObject {
	private Bitmap signatureBitmap;
	public boolean signed;
	public String encodedSignature;
	private int width;
	private int height;
	private int shiftSessionId;
	
	public Signature() {
		
	}

	public int getShiftSessionId() {
		return shiftSessionId;
	}

	public void setShiftSessionId(int shiftSessionId) {
		this.shiftSessionId = shiftSessionId;
	}
	
	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public Bitmap getSignatureBitmap() {
		return signatureBitmap;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Pixel count of the image, e.g. 200 by 80 gives 16000.
	 */
	public int getLength() {
		return width*height;
	}

	public void setSignature(Bitmap signature) {
		this.signatureBitmap = signature;
		
		if (signature != null) { signed = true; }
		
		setWidth(signature.getWidth());
		setHeight(signature.getHeight());
		
	    // PNG is lossless, so the quality argument of 100 does not reduce the image.
	    encodedSignature = Utils.encodeImageToBase64(signature, Bitmap.CompressFormat.PNG, 100);
	}

	/**
	 * Persists this object through the signature manager; setting the image alone does not store
	 * it.
	 */
	public void saveSignature() {
		WSDMClientActivity.getDatabase().getSignatureManager().save(this);
	}

	public void setEncodedSignature(String encodedSignature) {
		this.encodedSignature = encodedSignature;
		
		this.signatureBitmap = Utils.decodeImageBase64(encodedSignature);
	}
	
	public String getEncodedSignature() {
		return encodedSignature;
	}
}
