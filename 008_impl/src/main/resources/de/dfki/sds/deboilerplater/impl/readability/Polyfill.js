// Polyfill.js: the built-ins that Readability.js and JSDOMParser_mod.js call and that Nashorn
// (ES5 plus parts of ES6) lacks. ReadabilityEngineWrapper evaluates it first in every engine.
(function () {
  function define(owner, name, fn) {
    if (typeof owner[name] !== "function") {
      // not enumerable, so for-in loops over objects and arrays do not see it
      Object.defineProperty(owner, name, { value: fn, writable: true, configurable: true });
    }
  }

  define(Object.prototype, "__defineGetter__", function (name, getter) {
    Object.defineProperty(this, name, { get: getter, enumerable: true, configurable: true });
  });

  define(Object.prototype, "__defineSetter__", function (name, setter) {
    Object.defineProperty(this, name, { set: setter, enumerable: true, configurable: true });
  });

  // array-likes only (NodeLists, attribute lists, arguments), with the optional map function
  define(Array, "from", function (items, mapFn, thisArg) {
    var result = [];
    for (var i = 0; i < items.length; i++) {
      result.push(mapFn ? mapFn.call(thisArg, items[i], i) : items[i]);
    }
    return result;
  });

  define(Array.prototype, "includes", function (item, fromIndex) {
    return this.indexOf(item, fromIndex) !== -1;
  });

  define(Array.prototype, "find", function (predicate, thisArg) {
    for (var i = 0; i < this.length; i++) {
      if (predicate.call(thisArg, this[i], i, this)) {
        return this[i];
      }
    }
    return undefined;
  });

  define(String.prototype, "startsWith", function (search, position) {
    var start = position || 0;
    return String(this).substr(start, String(search).length) === String(search);
  });

  // new URL(url, base).href, as both files use it to make links absolute; a relative url without
  // a base throws, as in browsers; a url of a query alone ("?page=2") keeps the base's path, which
  // java.net.URL would cut to its folder
  define(this, "URL", function (url, base) {
    var JavaURL = Java.type("java.net.URL");
    this.href = String(base === undefined ? new JavaURL(url) : new JavaURL(new JavaURL(base), /^\?/.test(url) ? new JavaURL(base).getPath() + url : url));
  });
})();
