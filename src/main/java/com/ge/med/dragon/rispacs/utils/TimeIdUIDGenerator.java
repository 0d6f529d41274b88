package com.ge.med.dragon.rispacs.utils;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Generates DICOM instance UIDs from the time and the customer instance ID (the number that
 * CustomerParam derives from the MAC address of the server). Each UID is a time-based UUID
 * (version 1: 100 ns timestamp, clock sequence, node from the customer ID) written under the
 * UUID root as "2.25." followed by the UUID as one decimal number, at most 44 characters long.
 * Within one generator the timestamps strictly increase, so no two UIDs are equal.
 */
public final class TimeIdUIDGenerator {
	private static final Logger LOGGER = Logger.getLogger(TimeIdUIDGenerator.class);

	/** The root for UIDs made from a UUID (ISO/IEC 9834-8, DICOM PS3.5 B.2). */
	private static final String UUID_ROOT = "2.25.";

	/** 100 ns intervals between 1582-10-15 (the UUID epoch) and 1970-01-01. */
	private static final long UUID_EPOCH_OFFSET = 0x01B21DD213814000L;

	private static final long NODE_MASK = 0xFFFFFFFFFFFFL;

	/**
	 * Guarded by the class lock of instance(); HashMap itself does no locking.
	 */
	private static final Map<String, TimeIdUIDGenerator> INSTANCES = new HashMap<String, TimeIdUIDGenerator>();

	private static final SecureRandom RANDOM = new SecureRandom();

	private final long node;

	private final int clockSequence;

	private long lastTimestamp;

	private TimeIdUIDGenerator(String customerInstanceID) {
		this.node = toNode(customerInstanceID);
		// 14 bits (0 to 16383), the clock sequence field of the UUID, fixed for the life of the
		// generator.
		this.clockSequence = RANDOM.nextInt(0x4000);
	}

	/**
	 * The generator for the customer instance ID, made once per ID. A null, empty or non-numeric
	 * ID (no MAC address could be read) gets a random node, as UUIDs do without a MAC address.
	 */
	public static synchronized TimeIdUIDGenerator instance(String customerInstanceID) {
		// Null and "" share one generator, and toNode never sees null.
		String key = customerInstanceID == null ? "" : customerInstanceID;
		TimeIdUIDGenerator generator = INSTANCES.get(key);
		if (generator == null) {
			generator = new TimeIdUIDGenerator(key);
			INSTANCES.put(key, generator);
		}
		return generator;
	}

	/** A new UID "2.25.<decimal UUID>". */
	public String generateInstanceUID() {
		long timestamp = nextTimestamp();
		// Splits the 60-bit timestamp into time_low (32 bits), time_mid (16) and time_hi (12).
		long timeLow = timestamp & 0xFFFFFFFFL;
		long timeMid = (timestamp >>> 32) & 0xFFFFL;
		long timeHigh = (timestamp >>> 48) & 0x0FFFL;
		// The 1 at bit 12 is the version field, version 1.
		long mostSigBits = (timeLow << 32) | (timeMid << 16) | (1L << 12) | timeHigh;
		// Top two bits 10 are the RFC 4122 variant, then the 14-bit clock sequence, then the
		// 48-bit node.
		long leastSigBits = (0x2L << 62) | ((long) clockSequence << 48) | node;

		byte[] bytes = new byte[16];
		// Big-endian, most significant byte first, as BigInteger expects.
		for (int i = 0; i < 8; i++) {
			bytes[i] = (byte) (mostSigBits >>> (56 - 8 * i));
			bytes[8 + i] = (byte) (leastSigBits >>> (56 - 8 * i));
		}
		// Signum 1 reads the 128 bits as unsigned; 2^128-1 has 39 digits, so with "2.25." at most
		// 44 characters.
		return UUID_ROOT + new BigInteger(1, bytes).toString();
	}

	private synchronized long nextTimestamp() {
		// Milliseconds times 10000 gives 100 ns units, so the clock only steps once per
		// millisecond.
		long timestamp = System.currentTimeMillis() * 10000L + UUID_EPOCH_OFFSET;
		// Same millisecond or a clock set back: take last+1, so timestamps strictly increase,
		// running ahead of the clock during bursts.
		if (timestamp <= lastTimestamp) {
			timestamp = lastTimestamp + 1;
		}
		lastTimestamp = timestamp;
		return timestamp;
	}

	private static long toNode(String customerInstanceID) {
		// BigInteger takes IDs too long for a long; longValue keeps the low 64 bits and the mask
		// the low 48.
		if (customerInstanceID.matches("\\d+")) {
			return new BigInteger(customerInstanceID).longValue() & NODE_MASK;
		}
		LOGGER.warn("No numeric customer instance ID (" + customerInstanceID + "), a random node is used for UIDs");
		// A random node has the multicast bit set, so it never equals a real MAC address.
		return (RANDOM.nextLong() & NODE_MASK) | 0x010000000000L;
	}
}
