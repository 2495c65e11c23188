package se.cyvonor.carlotta.rigby.webstart;

/**
 * Only ZIP and TGZ are archive formats; PLAIN is kept as stored.
 */
public enum Kind {

    //format found in repository, not as processed
    PLAIN,
    //.zip
    ZIP,
    //.tgz
    TGZ
}
