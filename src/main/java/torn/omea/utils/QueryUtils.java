/*
 * Static helpers for query objects: constant-folding checks, a compact text form for queries,
 * functions and object ids, and parsing an id key back from that form. The checks and the printer
 * both branch on the concrete query type and recurse into sub-queries. Printing threads one
 * StringBuffer through overloaded string methods, and each overload returns that buffer so calls
 * can be chained. Sub-parts are printed without their pool, so the pool prefix shows up once for
 * the outer query.
 */
package torn.omea.utils;

import java.text.ParseException;
import java.util.Iterator;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.functions.OmeaFunctionModel;
import torn.omea.framework.queries.AfterDate;
import torn.omea.framework.queries.Alternative;
import torn.omea.framework.queries.BeforeDate;
import torn.omea.framework.queries.Conjunction;
import torn.omea.framework.queries.ExistsQuery;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.IdentityBranching;
import torn.omea.framework.queries.IsEqual;
import torn.omea.framework.queries.IsLike;
import torn.omea.framework.queries.IsNotNull;
import torn.omea.framework.queries.IsNull;
import torn.omea.framework.queries.Negative;
import torn.omea.framework.queries.NullReference;
import torn.omea.framework.queries.ObjectIdentities;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.queries.RemoteQuery;
import torn.util.FormatHandlers;

public class QueryUtils {
	/**
	 * Returns true only when the query is provably false from FixedQuery leaves; false means "not
	 * proven", not "can be true". Example: Conjunction(Fixed(false), X) gives true whatever X is.
	 */
	public static boolean isAlwaysFalse(Query query) {
		if (query instanceof FixedQuery) {
			return !((FixedQuery) query).getResult();
		} else if (query instanceof Conjunction) {
			Conjunction conj = (Conjunction) query;
			return isAlwaysFalse(conj.getA()) || isAlwaysFalse(conj.getB());
		} else if (query instanceof Alternative) {
			Alternative alter = (Alternative) query;
			return isAlwaysFalse(alter.getA()) && isAlwaysFalse(alter.getB());
		} else if (query instanceof Negative) {
			return isAlwaysTrue(((Negative) query).getA());
		} else return false;
	}
	/**
	 * Mirror of isAlwaysFalse: Alternative(Fixed(true), X) gives true, and Negative asks whether
	 * its operand is always false.
	 */
	public static boolean isAlwaysTrue(Query query) {
		if (query instanceof FixedQuery) {
			return ((FixedQuery) query).getResult();
		} else if (query instanceof Conjunction) {
			Conjunction conj = (Conjunction) query;
			return isAlwaysTrue(conj.getA()) && isAlwaysTrue(conj.getB());
		} else if (query instanceof Alternative) {
			Alternative alter = (Alternative) query;
			return isAlwaysTrue(alter.getA()) || isAlwaysTrue(alter.getB());
		} else if (query instanceof Negative) {
			return isAlwaysFalse(((Negative) query).getA());
		} else return false;
	}
	
	/**
	 * The includePool flag has no effect here; the text comes from the function's own toString.
	 */
	private static StringBuffer string(StringBuffer buffer, OmeaFunctionModel function, boolean includePool) {
		return buffer.append(function);
	}
	
	/**
	 * Produces "pool(key)" for a SimplePool id and "pool(left:right)" for a PairPool id, where
	 * pool is the pool's toString. Without the flag only the key part is written. Any other id
	 * type writes an "ERROR:" marker with its class name.
	 */
	private static StringBuffer string(StringBuffer buffer, OmeaObjectId id, boolean includePool) {
		if (includePool) buffer.append(id.getPool()).append('(');
		if (id instanceof SimplePool.Id) {
			buffer.append(((SimplePool.Id)id).getKey());
		} else if (id instanceof PairPool.Id) {
			buffer.append(((PairPool.Id)id).getLeft()).append(':').append(((PairPool.Id)id).getRight());
		} else {
			buffer.append("ERROR: ").append(id.getClass().getName());
		}
		if (includePool) buffer.append(')');
		return buffer;
	}

	/**
	 * Identity queries print their ids as "pool{a, b}". FixedQuery prints the pool id or "EMPTY"
	 * when the pool is included, else "Y" or "N". Every other query prints "pool[body]", with the
	 * body built recursively.
	 */
	private static StringBuffer string(StringBuffer buffer, Query query, boolean includePool) {
		if (query instanceof ObjectIdentity) {
			return string(buffer, ((ObjectIdentity)query).getId(), includePool);
		} else if (query instanceof ObjectIdentities) {
			ObjectIdentities ids = (ObjectIdentities)query;
			if (includePool) buffer.append(ids.getPool());
			buffer.append('{');
			// Comma before each id except the first; an empty id set prints "{}".
			boolean addComma = false;
			for (Iterator iterator = ids.getIds().iterator(); iterator.hasNext();) {
				if (addComma) buffer.append(", ");
				else                   addComma = true;
				string(buffer, (OmeaObjectId) iterator.next(), false);
			}
			return buffer.append('}');
		} else if (query instanceof FixedQuery) {
			FixedQuery fi = (FixedQuery) query;
			if (includePool)
				return buffer.append(fi.getResult() ? query.getPool().getId() : "EMPTY");
			else return buffer.append(fi.getResult() ? "Y" : "N");
		} else {
			if (includePool) buffer.append(query.getPool()).append('[');
			if (query instanceof Alternative) {
				Alternative x = (Alternative) query;
				// Example: an Alternative of queries printed as a and b in pool P gives
				// "P[(a|b)]".
				string(string(buffer.append('('), x.getA(), false).append('|'), x.getB(), false).append(')');
			} else if (query instanceof Conjunction) {
				Conjunction x = (Conjunction) query;
				string(string(buffer.append('('), x.getA(), false).append('&'), x.getB(), false).append(')');
			} else if (query instanceof IdentityBranching) {
				IdentityBranching x = (IdentityBranching) query;
				string(string(buffer, x.getLeft(), false).append('='), x.getRight(), false);
			} else if (query instanceof Negative) {
				string(buffer.append('!'), ((Negative)query).getA(), false);
			} else if (query instanceof IsLike) {
				IsLike x = (IsLike) query;
				string(buffer, x.getExp(), false).append(" like '").append(x.getTemplate()).append('\'');
			} else if (query instanceof IsNull) {
				// IsNull is marked by a trailing '!', while IsNotNull below prints the bare
				// expression.
				string(buffer, ((IsNull)query).getExpression(), false).append('!');
			} else if (query instanceof IsEqual) {
				IsEqual x = (IsEqual) query;
				string(string(buffer, x.getLeft(), false).append('='), x.getRight(), false);
			} else if (query instanceof BeforeDate) {
				BeforeDate x = (BeforeDate) query;
				string(string(buffer, x.getLeft(), false).append('<'), x.getRight(), false);
			} else if (query instanceof AfterDate) {
				AfterDate x = (AfterDate) query;
				string(string(buffer, x.getLeft(), false).append('>'), x.getRight(), false);
			} else if (query instanceof IsNotNull) {
				string(buffer, ((IsNotNull) query).getExpression(), false);
			} else if (query instanceof ExistsQuery) {
				ExistsQuery x = (ExistsQuery) query;
				// The inner exists query is printed with its pool, then '.' and the path.
				string(string(buffer, x.getExistsQuery(), true).append('.'), x.getPath(), false);
			} else if (query instanceof RemoteQuery) {
				RemoteQuery x = (RemoteQuery) query;
				string(string(buffer, x.getPath(), false).append('['), x.getRemote(), false).append(']');
			} else if (query instanceof NullReference) {
				NullReference x = (NullReference) query;
				string(buffer, x.getPath(), false).append("[null]");
			} else {
				buffer.append("ERROR: ").append(query.getClass());
			}
			if (includePool) buffer.append(']');
		}
		return buffer;
	}
	/**
	 * Entry point for queries: starts an empty buffer and prints the top level with its pool.
	 */
	public static String generateToString(Query query) {
		StringBuffer buffer = new StringBuffer(64);
		string(buffer, query, true);
		return buffer.toString();
	}
	public static String generateToString(OmeaFunctionModel function) {
		StringBuffer buffer = new StringBuffer(64);
		string(buffer, function, true);
		return buffer.toString();
	}
	public static String generateToString(OmeaObjectId id) {
		StringBuffer buffer = new StringBuffer(64);
		string(buffer, id, true);
		return buffer.toString();
	}
	/**
	 * Inverse of the id printing for a key without the pool part. A SimplePool key is parsed by
	 * the format handler for its key class. A PairPool key is split at the first ':', so the left
	 * key can't contain ':' but the right key can, since it is parsed recursively by the right
	 * pool. Any other pool type gives null.
	 */
	public static OmeaObjectId parseId(OmeaPool _pool, String key) throws ParseException {
		if (_pool instanceof SimplePool) {
			SimplePool pool = (SimplePool) _pool;
			return pool.getObjectId(FormatHandlers.formatHandlerForClass(pool.getKeyClass()).parse(key));
		} else if (_pool instanceof PairPool) {
			PairPool pool = (PairPool) _pool;
			int index = key.indexOf(':');
			if (index == -1) throw new ParseException("Character ':' expected", 0); 
			if (index == 0) throw new ParseException("Character ':' unexpected", 0);
			OmeaObjectId leftId = parseId(pool.getLeftPool(), key.substring(0, index));
			// A trailing ':' is rejected only after the left part has parsed, so a bad left key is
			// reported first.
			if (index == key.length()-1) throw new ParseException("End of expression expected", key.length());
			try {
				return pool.getObjectId(leftId, parseId(pool.getRightPool(), key.substring(index+1)));
			} catch (ParseException e) {
				// Offsets from the right key are shifted to point into the whole key: for "7:x" an
				// error at offset 0 of "x" is reported at offset 2.
				throw new ParseException(e.getMessage(), e.getErrorOffset() + index + 1);
			} 
		} else return null;
	}

}
