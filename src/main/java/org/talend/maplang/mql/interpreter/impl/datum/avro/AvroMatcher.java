/*
 * Teaches the generic value-to-schema matcher how to inspect Avro generic data: GenericRecord
 * values are records, GenericArray values are arrays, any Map is a map, and everything else counts
 * as primitive. The primitive match methods grade a value's Java runtime type against each schema
 * type, giving an exact match for direct counterparts and a weak match where Avro stores a logical
 * type as a plain int, long or ByteBuffer. Map keys may be Utf8 or String, so key listing and
 * lookup accept both forms.
 */
package org.talend.maplang.mql.interpreter.impl.datum.avro;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;
import org.talend.maplang.mql.interpreter.impl.datum.MatchingResult;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaChoiceResolver;
import org.talend.maplang.mql.interpreter.impl.datum.ValueSchemaMatcher;

public class AvroMatcher extends ValueSchemaMatcher {

	@Override
	protected boolean isRecord(Object value) {
		return value instanceof GenericRecord;
	}

	@Override
	protected Set<String> getRecordFields(Object record) {
		GenericRecord genRec = (GenericRecord) record;
		// Field names come from the record's schema, not from which fields hold values, so a field
		// whose value is null is still listed.
		return genRec.getSchema().getFields().stream().map(f -> f.name()).collect(Collectors.toSet());
	}

	@Override
	protected boolean hasField(Object record, String fieldName) {
		// Checks the schema rather than the value, so a declared field holding null still counts
		// as present.
		return ((GenericRecord) record).getSchema().getField(fieldName) != null;
	}

	@Override
	protected Object getRecordFieldValue(Object record, String fieldName) {
		return ((GenericRecord) record).get(fieldName);
	}

	@Override
	protected boolean isArray(Object value) {
		return value instanceof GenericArray;
	}

	@Override
	protected int getArraySize(Object array) {
		return ((GenericArray) array).size();
	}

	@Override
	protected Object getArrayItem(Object array, int index) {
		return ((GenericArray) array).get(index);
	}

	@Override
	protected boolean isMap(Object value) {
		return value instanceof Map;
	}

	@Override
	protected List<String> getMapKeys(Object value, int limit) {
		// Each key is turned into a String before the limit applies; keys that are neither Utf8
		// nor String fail the String cast. With Utf8 key a, String key b and a limit of 1, only
		// the first key in the map's iteration order is returned.
		return ((Map<Object, ?>) value).keySet().stream().map(new Function<Object, String>() {
			@Override
			public String apply(Object key) {
				return (key instanceof Utf8) ? ((Utf8) key).toString() : (String) key;
			}
		}).limit(limit).collect(Collectors.toList());
	}

	@Override
	protected Object getMapValue(Object value, String key) {
		Map<?, ?> map = (Map<?, ?>) value;
		// Tries the String key first, then the same text as a Utf8 key, since Avro maps may be
		// keyed either way; a key missing in both forms yields null.
		if (map.containsKey(key)) {
			return map.get(key);
		}
		Utf8 utf8Key = new Utf8(key);
		if (map.containsKey(utf8Key)) {
			return map.get(utf8Key);
		}
		return null;
	}

	@Override
	protected ValueSchemaChoiceResolver createChoiceResolver() {
		// A fresh AvroMatcher is given to the resolver, so choices are graded by these same Avro
		// type rules.
		return new ValueSchemaChoiceResolver(new AvroMatcher());
	}

	@Override
	protected boolean isPrimitive(Object value) {
		// Anything not a record, array or map is primitive, including null.
		return !(value instanceof GenericRecord) && !(value instanceof GenericArray) && !(value instanceof Map);
	}

	@Override
	protected MatchingResult matchesBoolean(Object value) {
		return Boolean.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
	}

	@Override
	protected MatchingResult matchesDate(Object value) {
		// Avro's date logical type is stored as an int, so any Integer is only a weak date match.
		return Integer.class.isInstance(value) ? MatchingResult.WEAK_MATCH : MatchingResult.NO_MATCH;
	}

	@Override
	protected MatchingResult matchesDateTime(Object value) {
		return Long.class.isInstance(value) ? MatchingResult.WEAK_MATCH : MatchingResult.NO_MATCH;
	}

	@Override
	protected MatchingResult matchesTime(Object value) {
		return Integer.class.isInstance(value) || Long.class.isInstance(value) ? MatchingResult.WEAK_MATCH
				: MatchingResult.NO_MATCH;
	}

	@Override
	protected MatchingResult matchesDecimal(Object value) {
		// The same ByteBuffer is an exact match in matchesBytes, but only weak here, since
		// decimals are carried as raw bytes.
		return ByteBuffer.class.isInstance(value) ? MatchingResult.WEAK_MATCH : MatchingResult.NO_MATCH;
	}

	@Override
	protected MatchingResult matchesDouble(Object value) {
		return Double.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
	}

	@Override
	protected MatchingResult matchesFloat(Object value) {
		return Float.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
	}

	@Override
	protected MatchingResult matchesInteger(Object value) {
		return Integer.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
	}

	@Override
	protected MatchingResult matchesLong(Object value) {
		return Long.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
	}

	@Override
	protected MatchingResult matchesString(Object value) {
		// Avro may deliver strings as Utf8 instead of String, so both count as exact matches.
		return String.class.isInstance(value) || Utf8.class.isInstance(value) ? MatchingResult.EXACT_MATCH
				: MatchingResult.NO_MATCH;
	}

	@Override
	protected MatchingResult matchesBytes(Object value) {
		return ByteBuffer.class.isInstance(value) ? MatchingResult.EXACT_MATCH : MatchingResult.NO_MATCH;
	}

}
