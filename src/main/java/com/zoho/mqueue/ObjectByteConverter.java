package com.zoho.mqueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns message keys and values into the bytes that go to Kafka and back, by Java serialization.
 * A byte array is sent as it is, so a consumer reading as byte array gets it unchanged.
 */
public final class ObjectByteConverter {

	private ObjectByteConverter() {
	}

	public static byte[] toByteArray(Object obj) throws IOException {
		// Null stays null in both directions, so a null key or value passes through.
		if (obj == null) {
			return null;
		}
		if (obj instanceof byte[]) {
			// Returned without copying or any header, which is why byte-array readers get it
			// unchanged.
			return (byte[]) obj;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the stream flushes everything into bos before its bytes are taken.
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		}
		return bos.toByteArray();
	}

	public static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
		if (bytes == null) {
			return null;
		}
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			// Reading needs the written classes on this side's classpath, or
			// ClassNotFoundException is thrown.
			return ois.readObject();
		}
	}
}
