package de.dfki.sds.genie.genetic;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.text.EncryptionUtils;
import de.dfki.inquisitor.text.StringUtils;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lombok strips the m_l, m_hs, m_d and m_i prefixes from accessor names, and setters return this
 * for chaining, as in setCandidateVector.
 */
@Data
@Accessors(chain = true, prefix = {"m_l", "m_hs", "m_d", "m_i"})
public class CandidateVectorWithMetadata {

	List<String> m_lCandidateVector;
	List<String> m_lCandidateVectorParamNames;
	HashMap<String, String> m_hsMetadata = new HashMap<>();

	List<HashMap<String, String>> m_lParentMetadata;

	List<HashMap<String, String>> m_lParentsGenEliteMetadata;
	HashMap<String, String> m_hsParentsGenSelectedEliteMetadata;

	List<Double> m_lParentScores;
	List<Double> m_lTopNParentGenerationScores;

	Double m_dFitnessScore = Double.NaN;

	/**
	 * previous generation of the parent vector, until current vector will be evaluated
	 */
	Integer m_iGeneration = 0;

	public CandidateVectorWithMetadata(List<String> candidateVectorParamNames) {
		m_lCandidateVectorParamNames = candidateVectorParamNames;
	}

	/**
	 * Copies the vector, metadata, scores and fitness into a new instance; the generation is not copied.
	 */
	public CandidateVectorWithMetadata cloneDeep() {
		// The clone shares the same parameter-name list instance rather than a copy.
		final CandidateVectorWithMetadata clone = new CandidateVectorWithMetadata(m_lCandidateVectorParamNames);

		if (m_lCandidateVector != null) {
			clone.setCandidateVector(new ArrayList<>(m_lCandidateVector));
		}

		if (getMetadata() != null) {
			clone.setMetadata(new HashMap<>(getMetadata()));
		}

		if (getParentMetadata() != null) {
			// Each map is copied, so the clone's metadata can change without touching this
			// instance's.
			final List<HashMap<String, String>> lParentMetadataNew = getParentMetadata().stream().map(HashMap::new).collect(Collectors.toList());
			clone.setParentMetadata(lParentMetadataNew);
		}

		if (getParentScores() != null) {
			clone.setParentScores(new ArrayList<>(getParentScores()));
		}

		if (getParentsGenEliteMetadata() != null) {
			final List<HashMap<String, String>> lTopNMetadataNew = getParentsGenEliteMetadata().stream().map(HashMap::new).collect(Collectors.toList());
			clone.setParentsGenEliteMetadata(lTopNMetadataNew);
		}

		if (getTopNParentGenerationScores() != null) {
			clone.setTopNParentGenerationScores(new ArrayList<>(getTopNParentGenerationScores()));
		}

		if (getParentsGenSelectedEliteMetadata() != null) {
			clone.setParentsGenSelectedEliteMetadata(new HashMap<>(getParentsGenSelectedEliteMetadata()));
		}

		clone.setFitnessScore(getFitnessScore()); //immutable anyway

		return clone;
	}

	/**
	 * lookup key has to be unique for caching
	 *
	 * @param parentMetadataAtts4cacheLookup             names of the parents' metadata attributes to include in the key
	 * @param eliteMetadataAtts4cacheLookup              names of the parent generation's elite metadata attributes to include in the key
	 * @param selectedEliteEntryMetadataAtts4cacheLookup names of the selected elite entry's metadata attributes to include in the key
	 */
	public String generateCacheLookupKey(Set<String> parentMetadataAtts4cacheLookup, Set<String> eliteMetadataAtts4cacheLookup, Set<String> selectedEliteEntryMetadataAtts4cacheLookup) {

		final StringBuilder strbCacheKey = new StringBuilder();

		// The candidate vector must be set before calling this, because a null vector throws here.
		// Its string form also becomes the readable prefix of the returned key.
		strbCacheKey.append(m_lCandidateVector.toString());

		// A section is added only when both the metadata and the attribute names are non-empty.
		// Without them, the key rests on the vector alone.
		if (CollectionUtilz.notNullOrEmpty(m_lParentMetadata) && CollectionUtilz.notNullOrEmpty(parentMetadataAtts4cacheLookup)) {
			strbCacheKey.append("_parentsData_");

			for (final HashMap<String, String> hsParentData : m_lParentMetadata) {
				// Each parent starts with its own separator, so the key also depends on parent
				// order.
				strbCacheKey.append("___");
				// The key follows the iteration order of the given set, so matching keys need
				// attribute sets that iterate in the same order.
				for (final String strAttName : parentMetadataAtts4cacheLookup) {
					// Absent attributes are written as null, so each parent contributes one entry
					// per requested attribute.
					strbCacheKey.append('_').append(strAttName).append(':').append(hsParentData.getOrDefault(strAttName, "null"));
				}
			}
		}

		if (CollectionUtilz.notNullOrEmpty(m_lParentsGenEliteMetadata) && CollectionUtilz.notNullOrEmpty(eliteMetadataAtts4cacheLookup)) {
			strbCacheKey.append("_parentsGenEliteData_");

			for (final HashMap<String, String> hsParentsGenEliteData : m_lParentsGenEliteMetadata) {
				strbCacheKey.append("___");
				for (final String strAttName : eliteMetadataAtts4cacheLookup) {
					strbCacheKey.append('_').append(strAttName).append(':').append(hsParentsGenEliteData.getOrDefault(strAttName, "null"));
				}
			}
		}

		// An empty but non-null map still adds this section, with every value written as null.
		if (m_hsParentsGenSelectedEliteMetadata != null && CollectionUtilz.notNullOrEmpty(selectedEliteEntryMetadataAtts4cacheLookup)) {
			strbCacheKey.append("_parentsGenSelectedEliteData_");

			for (final String strAttName : selectedEliteEntryMetadataAtts4cacheLookup) {
				strbCacheKey.append('_').append(strAttName).append(':').append(m_hsParentsGenSelectedEliteMetadata.getOrDefault(strAttName, "null"));
			}
		}

		//shortened readable vector prefix plus hash of the full key
		return StringUtils.cut(m_lCandidateVector.toString(), 123) + "__" + EncryptionUtils.md5Hash(strbCacheKey.toString());
	}

}
