// Records a page view for the site named by the script's data-site attribute, in this browser.
(function () {
  var script = document.currentScript;
  var site = script && script.getAttribute('data-site');
  if (!site) {
    return;
  }
  var key = 'runway-demo:views:' + site;
  var views = JSON.parse(localStorage.getItem(key) || '[]');
  views.push({ path: location.pathname, at: new Date().toISOString() });
  localStorage.setItem(key, JSON.stringify(views));
})();
