// Stand-in for a client program published over a Carlotta server (not part of this project):
// the demo client that stubs/apps serves. Built by stubs/build-demo.sh.
module se.cyvonor.carlotta.demo {
    requires java.logging;
    // The runtime calls main by reflection, so the package must be exported.
    exports se.cyvonor.carlotta.demo;
}
