// Auto refresh of the status part of the indexing admin page.
var refreshTimer = null;
var refreshState = null;

// The element an event came from.
function eventTrigger(e) {
  e = e || window.event;
  return e.target || e.srcElement;
}

// Counts down pSeconds in the span pCountId, then loads pUrl into the span pStatusId,
// calls pAfterUpdate and starts again while the checkbox pCheckboxId is checked.
function startCountDown(pUrl, pStatusId, pCountId, pCheckboxId, pAfterUpdate, pSeconds) {
  refreshState = {url: pUrl, statusId: pStatusId, countId: pCountId, checkboxId: pCheckboxId,
    afterUpdate: pAfterUpdate, seconds: pSeconds};
  startRefreshTimer();
}

function showCount(pText) {
  var span = document.getElementById(refreshState.countId);
  if (span) span.innerHTML = pText;
}

// (Re)starts the count down set by startCountDown.
function startRefreshTimer() {
  stopRefreshTimer();
  if (!refreshState) return;
  var left = refreshState.seconds;
  showCount("Refreshing in " + left + " s");
  refreshTimer = setInterval(function() {
    if (--left > 0) {
      showCount("Refreshing in " + left + " s");
      return;
    }
    stopRefreshTimer();
    var req = new XMLHttpRequest();
    req.onreadystatechange = function() {
      if (req.readyState != 4) return;
      if (req.status == 200) document.getElementById(refreshState.statusId).innerHTML = req.responseText;
      else showCount("Refresh failed: " + req.status);
      if (refreshState.afterUpdate) refreshState.afterUpdate();
      var box = document.getElementById(refreshState.checkboxId);
      if (box && box.checked) startRefreshTimer();
    };
    req.open("GET", refreshState.url, true);
    req.send();
  }, 1000);
}

// Stops the count down.
function stopRefreshTimer() {
  if (refreshTimer) clearInterval(refreshTimer);
  refreshTimer = null;
  if (refreshState) showCount("");
}
