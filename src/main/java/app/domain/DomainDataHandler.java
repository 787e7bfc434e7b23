package app.domain;

/**
 * Keeps the consent domain data that the web page's consent script reports.
 */
public interface DomainDataHandler {
    /**
     * The key the domain data is kept under.
     */
    String getStorageKey();

    /**
     * The page script whose value is the domain data.
     */
    String getDomainDataScript();

    /**
     * The javascript: URL that hands the domain data back to the app.
     */
    String getEvaluateScript();

    /**
     * Stores the domain data as the page reported it.
     */
    void saveDomainData(String domainData);
}
