package de.dfki.sds.atickgsync;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;

/**
 * Builds Jena triples from string parts and rejects any part that java.net.URI cannot parse.
 */
public class FixUtil
{
  /**
   * fix a triple
   * @param subject
   * @param predicate
   * @param object
   * @return triple with subject, predicate and object as uris, or null if one of them is null
   */
  public static Triple fixTriple(String subject, String predicate, String object, Map<String, String> uriFixMap)
  {
    List<String> tripleAsList = new ArrayList<>(3);
    tripleAsList.add(subject);
    tripleAsList.add(predicate);
    tripleAsList.add(object);

    // Positions are checked in order 0 to 2. An invalid subject throws even if the object is null;
    // a null subject returns null before anything else is checked.
    for (int i = 0; i < tripleAsList.size(); i++)
    {
      String resource = tripleAsList.get(i);
      if (Objects.isNull(resource))
      {
        return null;
      }

      // An unparsable part throws IllegalStateException instead of returning null, so null means
      // only that a part was missing.
      resource = fixURI(resource, i, tripleAsList, uriFixMap);

      tripleAsList.set(i, resource);
    }

    Node s = NodeFactory.createURI(tripleAsList.get(0));
    Node p = NodeFactory.createURI(tripleAsList.get(1));
    Node o = NodeFactory.createURI(tripleAsList.get(2));
    return Triple.create(s, p, o);
  }

  /**
   * check an uri
   *
   * @param resource    uri
   * @param pos         position in triple, used for the error message
   * @param triple      used for the error message
   * @return the uri, unchanged
   * @throws IllegalStateException if the uri is not valid
   */
  public static String fixURI(String resource, int pos, List<String> triple, Map<String, String> uriFixMap)
  {
    if (!isValidUri(resource))
    {
      throw new IllegalStateException(
        "URI Error: %s on pos %d in triple: %s"
          .formatted(resource, pos, triple)
      );
    }

    return resource;
  }

  private static String normalizeShellUri(String value)
  {
    if (value == null)
    {
      return null;
    }

    if (!value.startsWith("file:/::"))
    {
      return value;
    }

    String raw = value.substring("file:/".length());

    String encoded = raw
      .replace("{", "%7B")
      .replace("}", "%7D");

    return "windows-shell:" + encoded;
  }

  /**
   * Only syntax is checked: "a b" fails because of the space, but a bare "foo" parses as a
   * relative reference and is accepted.
   */
  public static boolean isValidUri(String value)
  {
    if (value == null || value.isBlank())
    {
      return false;
    }

    try
    {
      new URI(value);
      return true;
    }
    catch (URISyntaxException e)
    {
      return false;
    }
  }
}
