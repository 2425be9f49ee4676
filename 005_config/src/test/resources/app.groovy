def createDefault() {
    properties().readingFrom(new ClasspathConfigSource()).asModule("app")
}
